/*
 * Empty base class extended by the radio model types; it holds no state.
 */
package com.torlano.radiolib.model;

public class ModelObject {
}
