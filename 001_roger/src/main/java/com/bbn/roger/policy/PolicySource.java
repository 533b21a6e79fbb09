/*
 * Two constants naming kinds of policy source: URL and FILE.
 */
package com.bbn.roger.policy;

public enum PolicySource {

   URL, FILE

}
