/*
 * Describes an info window node: its title, name and title source, how it opens (mode), where it
 * sits (position and placement), its initial sliding-in size, and its partial-screen, swipe and
 * tap-to-close flags. setCurrentPanel is its single mutator. Three nested enums convert between
 * these window settings and integer codes, each through the same linear fromValue lookup, which
 * returns null when no constant has the given code.
 */
package com.ralrerix.android.filter.model;

public interface InfoWindow extends FlaggedNode {
     String getTitle();

     String getName();

     boolean isDisplayInPartialScreen();

     float getInitialSlidingInHeight();

     int getAnalysisSectionType();

     WindowMode getMode();

     boolean isEnableHorizontalSwipe();

     WindowPlacement getPlacement();

     boolean isNeedTapToCloseInfoWindow();

     void setCurrentPanel(String currentPanel);

     boolean isInfoWin();

     /**
      * The sliding-in width and height are floats while the title source is an int.
      */
     float getInitialSlidingInWidth();

     int getTitleSrc();

     WindowPosition getPosition();

     boolean isSetFirstPanel();

     public static enum WindowPosition {
          EnumRWInfoWindowPositionTop(1),
          EnumRWInfoWindowPositionBottom(2),
          EnumRWInfoWindowPositionLeft(3),
          EnumRWInfoWindowPositionRight(4);

          private int value;

          /**
           * Scans values() for a matching code, so fromValue(3) gives
           * EnumRWInfoWindowPositionLeft. Codes outside 1 to 4, such as 0 or 5, return null rather
           * than throwing.
           */
          public static WindowPosition fromValue(int value) {
               WindowPosition[] source = values();

               for(int i = 0; source != null && i < source.length; ++i) {
                    if (source[i].getValue() == value) {
                         return source[i];
                    }
               }

               return null;
          }

          public int getValue() {
               return this.value;
          }

          /**
           * Each constant's code is fixed at declaration, and getValue returns it, the reverse of
           * fromValue.
           */
          private WindowPosition(int value) {
               this.value = value;
          }
     }

     public static enum WindowPlacement {
          EnumRWInfoWindowPlacementAuto(1),
          EnumRWInfoWindowPlacementFixed(2),
          EnumRWInfoWindowPlacementTop(3),
          EnumRWInfoWindowPlacementBottom(4),
          EnumRWInfoWindowPlacementLeft(5),
          EnumRWInfoWindowPlacementRight(6);

          private int value;

          /**
           * The same lookup over six codes: fromValue(2) gives EnumRWInfoWindowPlacementFixed, and
           * 7 returns null.
           */
          public static WindowPlacement fromValue(int value) {
               WindowPlacement[] source = values();

               for(int i = 0; source != null && i < source.length; ++i) {
                    if (source[i].getValue() == value) {
                         return source[i];
                    }
               }

               return null;
          }

          public int getValue() {
               return this.value;
          }

          private WindowPlacement(int value) {
               this.value = value;
          }
     }

     public static enum WindowMode {
          EnumRWInfoWindowModeDefault(1),
          EnumRWInfoWindowModeFlipUp(2),
          EnumRWInfoWindowModePopup(3),
          EnumRWInfoWindowModeSlide(4);

          private int value;

          /**
           * Codes run from 1 to 4, so fromValue(4) gives EnumRWInfoWindowModeSlide and 0 returns
           * null, which callers must handle.
           */
          public static WindowMode fromValue(int value) {
               WindowMode[] source = values();

               for(int i = 0; source != null && i < source.length; ++i) {
                    if (source[i].getValue() == value) {
                         return source[i];
                    }
               }

               return null;
          }

          public int getValue() {
               return this.value;
          }

          private WindowMode(int value) {
               this.value = value;
          }
     }
}
