/*
 * Stand-in for the phone's FunLight device API (the coloured light), which the emulator lacks.
 * It has no light: it records each call so that a run can show the light was switched on and released.
 */
package com.motorola.funlight;

public class FunLight {
   public static int controls;
   public static int releases;
   public static int lastColor = -1;

   public static synchronized int getControl() {
      controls++;
      System.out.println("FunLight: getControl");
      return 0;
   }

   public static synchronized int setColor(int color) {
      lastColor = color;
      System.out.println("FunLight: setColor " + color);
      return 0;
   }

   public static synchronized void releaseControl() {
      releases++;
      System.out.println("FunLight: releaseControl");
   }
}
