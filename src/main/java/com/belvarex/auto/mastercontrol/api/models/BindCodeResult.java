/*
 * A model with no fields or methods, so an instance carries no data.
 */
package com.belvarex.auto.mastercontrol.api.models;

public class BindCodeResult {
}
