/*
 * Captures List<FishCategoriesModel> for Gson, because generic types are erased at runtime.
 */
package co.calnoria.activities

import co.calnoria.model.FishCategoriesModel

import com.google.gson.reflect.TypeToken

class DashboardActivityFishCategoriesType : TypeToken<List<FishCategoriesModel>>() {
}
