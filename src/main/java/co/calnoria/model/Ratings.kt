/*
 * Holds five integers under the numeric property names `1` to `5`, which need backticks.
 */
package co.calnoria.model

data class Ratings(
    val `1`: Int,
    val `2`: Int,
    val `3`: Int,
    val `4`: Int,
    val `5`: Int

)
