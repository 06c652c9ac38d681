/*
 * Holds a new address with six required fields; coordinates, address lines, landmark and house
 * number default to empty strings when omitted.
 */
package co.calnoria.model

data class AddNewAddressModel(
    val city : String,
    val contact_number : String,
    val is_default : Boolean,
    val name : String,
    val state : String,
    val zipcode :  String,
    val lat : String? = "",
    val lon : String? = "",
    val address1 :  String? = "",
    val address2 :  String? = "",
    val landmark :  String? = "",
    val house_no : String? = "",
)
