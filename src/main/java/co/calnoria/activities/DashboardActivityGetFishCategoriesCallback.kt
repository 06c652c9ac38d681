/*
 * Receives the fish main category list for the dashboard. It always dismisses the progress dialog
 * first. A successful, non-empty list then replaces the contents of the activity's
 * fishMainCategoryList in place and refreshes that adapter if one is set. Any other reply tries to
 * show the error body's message in the activity's error dialog. A network failure only dismisses
 * the dialog and logs.
 */
package co.calnoria.activities

import android.app.ProgressDialog

import co.calnoria.model.FishCategoriesModel

import org.json.JSONObject

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class DashboardActivityGetFishCategoriesCallback : Callback<ArrayList<FishCategoriesModel>> {
    private val progressDialog: ProgressDialog
    private val activity: DashboardActivity

    constructor(progressDialog: ProgressDialog, activity: DashboardActivity) {
        this.progressDialog = progressDialog
        this.activity = activity
    }

    override fun onResponse(
        call: Call<ArrayList<FishCategoriesModel>>,
        response: Response<ArrayList<FishCategoriesModel>>
    ) {
        progressDialog.dismiss()
        // A 200 reply with an empty list also goes to the else branch, so the categories shown
        // before stay on screen.
        if (response.isSuccessful && response.body() != null && response.body()!!.size > 0) {
            activity.fishMainCategoryList.clear()
            activity.fishMainCategoryList.addAll(response.body()!!)
            activity.fishMainCategoriesAdapter?.notifyDataSetChanged()
        } else {
            // If the error body cannot be read as JSON, the catch ends the call without showing a
            // dialog.
            try {
                val jObjError = JSONObject(response.errorBody()?.string())
                val message = jObjError.optString("message", "")
                activity.showErrorDialog(message)
            } catch (e: Exception) {
            }
        }
    }

    override fun onFailure(call: Call<ArrayList<FishCategoriesModel>>, t: Throwable) {
        progressDialog.dismiss()
        t.printStackTrace()
    }
}
