// Stand-in for the Play licensing library's ResponseData (the licensing library is not served here).
package com.google.android.vending.licensing;

/**
 * The data of a licence server response. Nothing here reads it, so it carries no fields.
 */
public class ResponseData {
}
