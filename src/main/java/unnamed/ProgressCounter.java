/*
 * Keeps a running count and total plus a snapshot of both, so callers can read how much each grew
 * since the last mark; a stored pass bonus can be added to count, and a new-record flag is held
 * alongside.
 */
package unnamed;

public abstract class ProgressCounter extends Payload {

  public int count = 0;
  public long total = 0L;
  private int passBonus = 0;
  private boolean newRecord;
  private long totalMark;
  private int countMark;

  public final boolean isNewRecord() {

    return newRecord;

  }

  public final void setNewRecord(final boolean status) {

    this.newRecord = status;

  }

  public final int getPassBonus() {

    return passBonus;

  }

  public final void setPassBonus(final int bonus) {

    passBonus = bonus;

  }

  public final void addPassBonus() {

    // Adds passBonus, which is 0 until setPassBonus is called.
    count += passBonus;

  }

  public final int getCountSinceMark() {

    return count - countMark;

  }

  public final long getTotalSinceMark() {

    return total - totalMark;

  }

  /**
   * Until the first call both marks are 0, so the since-mark getters return the full values.
   */
  public final void mark() {

    countMark = count;
    totalMark = total;

  }
}
