/*
 * Declares no fields or methods, so instances carry no data.
 */
package com.bbn.roger.flow;

public class FlowState {
}
