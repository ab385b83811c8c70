package ble

import app.crypto.ScannedDevice
import java.util.Comparator

/**
 * Comparator for comparing devices by signal level, highest level first.
 */
class SignalLevelComparator<T> : Comparator<T> {

  /**
   * Compares devices by signal level.
   * @param sd1 Reference device.
   * @param sd2 Hypothesis device.
   * @return Negative, zero or positive value indicating that sd2 is less, equal or more favorable than sd1, respectively.
   */
  override fun compare(sd1: T, sd2: T): Int {
    return compareValues(
      (sd2 as ScannedDevice).signalTracker.smoothedRssi,
      (sd1 as ScannedDevice).signalTracker.smoothedRssi
    )
  }
}
