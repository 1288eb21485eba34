/*
 * Node kinds, running from a Reserved first constant to a LastOne end marker, with no explicit
 * codes.
 */
package com.ralrerix.android.filter.model;

public enum NodeType {
     DssRWNodeReserved,
     DssRWNodeSection,
     DssRWNodeElement,
     DssRWNodeTemplate,
     DssRWNodeFieldGroup,
     DssRWNodeDocument,
     DssRWNodeControl,
     DssRWNodeLastOne;

     private NodeType() {
     }
}
