/*
 * Gives enum-like values a numeric raw code for NumericRawSerializer to match.
 */
package com.aldeto.screencheck.core

interface NumericRaw { val raw: Double }
