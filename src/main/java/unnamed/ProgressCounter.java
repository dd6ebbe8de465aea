package unnamed;

public abstract class ProgressCounter extends Payload {

  public int count = 0;
  public long total = 0L;
  private int step = 0;
  private boolean active;
  private long totalMark;
  private int countMark;

  public final boolean isActive() {

    return active;

  }

  public final void setActive(final boolean status) {

    this.active = status;

  }

  public final int getStep() {

    return step;

  }

  public final void setStep(final int newStep) {

    step = newStep;

  }

  public final void tick() {

    // Adds step, which is 0 until setStep is called.
    count += step;

  }

  public final int getCountSinceMark() {

    return count - countMark;

  }

  public final long getTotalSinceMark() {

    return total - totalMark;

  }

  /**
   * Snapshots count and total; the since-mark getters return growth from here.
   */
  public final void mark() {

    countMark = count;
    totalMark = total;

  }
}
