/*
 * Role submission entity; it declares no fields or methods.
 */
package com.obmemex.sdklibrary.entity.role;

public class SubmitRoleData {
}
