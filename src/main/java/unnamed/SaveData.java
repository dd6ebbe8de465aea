/*
 * Adds combo scores to the inherited count and turns count and total into a payload, an int then a
 * long, and back; loading calls mark, so gains since loading start at zero.
 */
package unnamed;

import java.io.IOException;

public final class SaveData extends ProgressCounter {

  private int bonusStep = 10;

  public final void addComboScore(final int combo) {
    // The multiplier doubles from 2 once per combo step past one: combo 3 gives 8 and adds 80, and
    // combo 1 or less keeps 2.
    int multiplier = 2;
    for (int x = 0; x < combo - 1; x++) {
      multiplier *= 2;
    }
    count += bonusStep * multiplier;
  }

  public final void setPayload(final byte[] data) {
    DataReader reader = new DataReader(data);
    try {

      count = reader.readInt();
      total = reader.readLong();
      mark();

    } catch (IOException e) {

     return;

    } finally {
      reader.close();
    }
  }

  public final byte[] getPayload() {
    DataWriter writer = new DataWriter();
    try {

      writer.writeInt(count);
      writer.writeLong(total);

      return writer.toByteArray();

    } catch (IOException e) {

      return null;
    } finally {
      writer.close();
    }
  }
}
