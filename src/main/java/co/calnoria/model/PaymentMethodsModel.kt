/*
 * Pairs a payment mode with a title; unlike most models here, both strings are required and
 * non-null.
 */
package co.calnoria.model

data class PaymentMethodsModel(val mode: String, val title: String)
