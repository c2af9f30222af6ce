/*
 * Seven named states for calibration; the declaration order fixes each value's ordinal.
 */
package kr.dravevel.papertube.data;

public enum CalibrationStatus {
    firstDot,
    secondDot,
    done,
    firstPage,
    secondPage,
    duplicatedPage,
    tryAgain
}
