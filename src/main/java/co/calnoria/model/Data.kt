/*
 * Holds one product record, with its category, type, optional vendor, variants and assets, as a
 * Serializable data class so whole instances can go through Java serialization.
 */
package co.calnoria.model

import java.io.Serializable

/**
 * equals, hashCode and copy use every constructor field, lists and nested objects included. image
 * is the only var. Serializing succeeds only if the nested types, list elements and the runtime
 * value of net_weight are serializable too.
 */
data class Data (

    val createdAt: String,
    val description: String,
    val gross_weight_price: Int,
    val id: Int,
    var image: String,
    val thumb_image: String?,
    val minimum_quantity: Int,
    val minimum_weight: Int,
    val mrp: Int,
    val name: String,
    val net_weight: Any,
    val process_type: String,
    val productCategorieId: Int,
    val productTypeId: Int,
    val product_categorie: ProductCategorie,
    val product_type: ProductType,
    val product_variants: ArrayList<ProductVariant>,
    val product_assets: ArrayList<ProductAssets>,
    val quantity: Int,
    val selling_price: Int,
    val status: String,
    val total_weight: Int,
    val updatedAt: String,
    val vendorId: Int,
    val vendor: Vendor?,
    val weight_unit: String

) : Serializable
