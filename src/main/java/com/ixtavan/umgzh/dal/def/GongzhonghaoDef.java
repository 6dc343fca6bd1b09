/*
 * Declares an empty class with no fields, constants or methods.
 */
package com.ixtavan.umgzh.dal.def;

public class GongzhonghaoDef {
}
