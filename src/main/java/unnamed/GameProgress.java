/*
 * Keeps one player's progress and converts it to and from bytes. setPayload and getPayload make a
 * full round trip over one field order. serialize writes a shorter summary with a one-byte
 * high-score count and the honor ids that HonorManager reports as active, so setPayload cannot
 * read its output back. addRound folds a finished round's SaveData into the running totals.
 * rankRound flags a new record and files the score. describe builds the result text for one of
 * three modes.
 */
package unnamed;

import java.io.IOException;

/**
 * Game progress record with two byte formats. getPayload holds every field and is what
 * setPayload reads. serialize is a shorter summary that adds the active honor ids.
 */
public final class GameProgress extends GameObject
{
    /**
     * If the superclass constructor leaves highScores unset, a ten-slot table is made, so
     * getPayload, serialize and rankRound can read its length and first entry.
     */
    public GameProgress() {
        super();
        if (this.highScores == null) {
            this.highScores = new int[10];
        }
    }
    
    /**
     * Reads fields in exactly the order getPayload writes them, so the two must change
     * together. On IOException reading stops there. Fields already read keep their new values and
     * the rest keep their old ones.
     */
    @Override
    public final void setPayload(final byte[] array) {
        final DataReader dataReader = new DataReader(array);
        try {
            // Each of the three slots holds a level, a map id and a skin id, read in the same
            // interleaved order that the loop in getPayload writes them.
            for (int i = 0; i < 3; ++i) {
                this.levels[i] = dataReader.readInt();
                this.mapIds[i] = dataReader.readInt();
                this.skinIds[i] = dataReader.readInt();
            }
            this.score = dataReader.readInt();
            this.grade = dataReader.readInt();
            this.time = dataReader.readLong();
            this.rounds = dataReader.readShort();
            // The table is rebuilt at the length written before it, so a payload can carry more or
            // fewer than ten scores.
            this.highScores = new int[dataReader.readShort()];
            for (int j = 0; j < this.highScores.length; ++j) {
                this.highScores[j] = dataReader.readInt();
            }
            this.honorId = dataReader.readInt();
            this.finished = dataReader.readBoolean();
            this.stagePlays = dataReader.readShort();
            this.competePlays = dataReader.readShort();
            this.relaxPlays = dataReader.readShort();
        }
        catch (IOException ex) {}
        finally {
            dataReader.close();
        }
    }
    
    @Override
    public final byte[] getPayload() {
        final DataWriter dataWriter = new DataWriter();
        byte[] byteArray = null;
        int i = 0;
        try {
            while (i < 3) {
                dataWriter.writeInt(this.levels[i]);
                dataWriter.writeInt(this.mapIds[i]);
                dataWriter.writeInt(this.skinIds[i]);
                ++i;
            }
            dataWriter.writeInt(this.score);
            dataWriter.writeInt(this.grade);
            dataWriter.writeLong(this.time);
            dataWriter.writeShort(this.rounds);
            // This length prefix is what setPayload uses to size the new table before reading the
            // entries.
            dataWriter.writeShort((short)this.highScores.length);
            for (i = 0; i < this.highScores.length; ++i) {
                dataWriter.writeInt(this.highScores[i]);
            }
            dataWriter.writeInt(this.honorId);
            dataWriter.writeBoolean(this.finished);
            dataWriter.writeShort(this.stagePlays);
            dataWriter.writeShort(this.competePlays);
            dataWriter.writeShort(this.relaxPlays);
            byteArray = dataWriter.toByteArray();
        }
        catch (IOException ex) {}
        finally {
            dataWriter.close();
        }
        // The result stays null when a write throws IOException, so a caller gets null rather than
        // partial bytes.
        return byteArray;
    }
    
    @Override
    public final byte[] serialize() {
        final DataWriter dataWriter = new DataWriter();
        byte[] byteArray = null;
        int i = 0;
        try {
            dataWriter.writeInt(this.score);
            dataWriter.writeInt(this.grade);
            // Here the count is a single byte, not the short that getPayload writes.
            dataWriter.writeByte((byte)this.highScores.length);
            for (i = 0; i < this.highScores.length; ++i) {
                dataWriter.writeInt(this.highScores[i]);
            }
            dataWriter.writeLong(this.time);
            final int[] activeIds;
            // A null id list is written as count 0, so a reader always finds a length before the
            // three play counters.
            if ((activeIds = HonorManager.getInstance().getActiveIds((byte)0)) == null) {
                dataWriter.writeShort((short)0);
            }
            else {
                dataWriter.writeShort((short)activeIds.length);
                for (i = 0; i < activeIds.length; ++i) {
                    dataWriter.writeInt(activeIds[i]);
                }
            }
            dataWriter.writeShort(this.stagePlays);
            dataWriter.writeShort(this.competePlays);
            dataWriter.writeShort(this.relaxPlays);
            byteArray = dataWriter.toByteArray();
        }
        catch (IOException ex) {}
        finally {
            dataWriter.close();
        }
        return byteArray;
    }
    
    @Override
    public final void addRound(final ProgressCounter progressCounter) {
        // Only SaveData counters are accepted here. Any other ProgressCounter fails the cast with
        // ClassCastException.
        final SaveData saveData = (SaveData)progressCounter;
        ++this.rounds;
        // lastScore takes the round's raw count, while score and time grow by what the counter
        // gathered since its mark. For example, a score of 1200 plus 300 since the mark gives
        // 1500.
        this.lastScore = saveData.count;
        this.score += saveData.getCountSinceMark();
        this.time += saveData.getTotalSinceMark();
    }
    
    @Override
    public final String describe(final boolean isNewRecord, final int bonus, final byte resultCode, final short mode) {
        final StringBuffer buffer = new StringBuffer();
        // The mode picks the text. Any mode other than 0, 1 or 2 gives an empty string.
        switch (mode) {
            case 0: {
                // The bonus line appears only for result code 0 or 2 together with a nonzero
                // bonus.
                if ((resultCode == 0 || resultCode == 2) && bonus != 0) {
                    buffer.append(new StringBuffer().append("\u606d\u559c\u60a8\uff0c\u95ef\u5173\u6210\u529f\uff0c\u83b7\u5f97").append(bonus).append("\u5206\u5956\u52b1!\n").toString());
                }
                // Because the case is mode 0, levels[mode] here always reads levels[0].
                buffer.append(new StringBuffer().append("\u5173\u6570: \u7b2c").append(this.levels[mode]).append("\u5173").append("\n").append("\u5f97\u5206: ").append(this.lastScore).append("\n").append("\u7b49\u7ea7:").append(this.grade).append("\n").append("\u5934\u8854: ").append(HonorManager.getInstance().getHonorName(this.honorId)).toString());
                break;
            }
            case 1: {
                // Mode 1 adds its opening line only when isNewRecord is true.
                if (isNewRecord) {
                    buffer.append("\u597d\u68d2\u54e6\uff01\u5237\u65b0\u6700\u9ad8\u8bb0\u5f55\u4e86!\n");
                }
                buffer.append(new StringBuffer().append("\u5f97\u5206: ").append(this.lastScore).append("\n").append("\u7b49\u7ea7:").append(this.grade).append("\n").append("\u5934\u8854: ").append(HonorManager.getInstance().getHonorName(this.honorId)).append("\n").append("\u60f3\u514d\u8d39\u62ff\u7cbe\u7f8e\u5956\u54c1\u4e48\uff1f\u7acb\u5373\u4e0a\u4f20\u79ef\u5206\u53c2\u4e0e\u6392\u540d\u5427").toString());
                break;
            }
            case 2: {
                buffer.append(new StringBuffer().append("\u5f97\u5206: ").append(this.lastScore).append("\n").append("\u7b49\u7ea7:").append(this.grade).append("\n").append("\u5934\u8854: ").append(HonorManager.getInstance().getHonorName(this.honorId)).toString());
                break;
            }
        }
        return buffer.toString();
    }
    
    @Override
    public final void rankRound(final ProgressCounter progressCounter) {
        final SaveData saveData = (SaveData)progressCounter;
        // A new record means strictly beating highScores[0]. With 500 stored there, a count of 500
        // is not flagged but 501 is. In both cases the count is then passed to addHighScore.
        if (saveData.count > this.highScores[0]) {
            saveData.setNewRecord(true);
        }
        else {
            saveData.setNewRecord(false);
        }
        this.addHighScore(saveData.count);
    }
}
