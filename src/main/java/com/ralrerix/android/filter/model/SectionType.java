/*
 * Section kinds of a document layout, covering report, page and group-by headers and footers as
 * well as body, details, panels and containers. They run from a Reserved first constant to a
 * LastOne end marker, and none carries an explicit code.
 */
package com.ralrerix.android.filter.model;

public enum SectionType {
     DssRWSectionTypeReserved,
     DssRWSectionContent,
     DssRWSectionReportHeader,
     DssRWSectionReportFooter,
     DssRWSectionPageHeader,
     DssRWSectionPageFooter,
     DssRWSectionGroupBySection,
     DssRWSectionGroupByHeader,
     DssRWSectionGroupByFooter,
     DssRWSectionBody,
     DssRWSectionBodyHeader,
     DssRWSectionDetails,
     DssRWSectionBodyFooter,
     DssRWSectionSubSection,
     DssRWSectionGeneric,
     DssRWSectionControlGroupBySection,
     DssRWSectionContainer,
     DssRWSectionPanel,
     DssRWSectionUnitCondition,
     DssRWSectionLastOne;

     private SectionType() {
     }
}
