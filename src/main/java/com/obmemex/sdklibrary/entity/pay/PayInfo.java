/*
 * Payment entity; it declares no fields or methods.
 */
package com.obmemex.sdklibrary.entity.pay;

public class PayInfo {
}
