/*
 * Singleton that loads honor definitions from the /honor.ini resource and restores which honors
 * are reached from a record store entry. The config must be loaded before the saved flags, because
 * the flags are read by position into that list. checkHonors tests the rules of unreached honors
 * of one kind against a caller's value array. It marks winners visible, records their ids and
 * saves when anything changed. The query methods scan the list from its end for the last reached
 * honor of a kind.
 */
package unnamed;

import javax.microedition.rms.RecordStoreException;

public final class HonorManager {
    private Logger logger = Logger.forTag("HonorManager");
    // 全部荣誉项
    public Item[] honors;
    private static HonorManager instance;


    /**
     * Grows by one slot per newly reached honor and is checked by id-set rules; null until the
     * first one.
     */
    private int[] activeIds;       // 已达成的荣誉ID

    /**
     * Holds the caller's array only while checkHonors runs and is set to null afterwards.
     */
    private long[] values;         // 要检查的数据

    /**
     * Collects the honors reached in one checkHonors call, so the store is written only when the
     * call changed something.
     */
    private ObjectList dirtyHonors; // 本次新达成的荣誉


    private int storeVersion = 3;
    private final RmsKeyValueStore store = new RmsKeyValueStore("HONOR",
                                                                storeVersion);

    public static HonorManager getInstance() {
        if (instance == null) {
            instance = new HonorManager();
        }
        return instance;
    }

    private HonorManager() {
        try {
            // The config load fills honors first, because the stored flags are applied to that
            // array by position.
            load();
            load(store.get ("HONOR_KEY"));

            dirtyHonors = new ObjectList(2, 2);
            values = new long[5];
        } catch (Exception e) {
        }

    }


    private void save() throws RecordStoreException {
        try {
            store.put ("HONOR_KEY", serialize());
        } finally {
            // Flushes in finally, so it runs even when put throws; the RecordStoreException still
            // reaches the caller.
            store.flush ();
        }
    }


    private void load(byte[] data) {
        if (data == null) {
            return;
        }

        // Layout: an int count of reached ids, an int honor count, then one boolean per honor in
        // config order.
        DataReader reader = new DataReader(data);
        try {
            int size;
            if ((size = reader.readInt()) > 0) {
                // A count of 0 leaves activeIds as it was, null on a fresh start.
                activeIds = new int[size];
            }

            size = reader.readInt();
            int count = 0;  // 已达成荣誉的计数器
            // Rebuilds activeIds in config order from the visible flags, not in the order the
            // honors were reached.
            for (int i = 0; i < size; i++) {
                honors[i].visible = reader.readBoolean();
                if (honors[i].visible) {
                    activeIds[count++] = honors[i].id;
                }
            }

        } catch (Exception e) {
        } finally {
            reader.close();
        }

    }

    private byte[] serialize() {
        DataWriter writer = new DataWriter();
        try {
            if (activeIds == null) {
                writer.writeInt(0);
            } else {
                // For three honors with only the second reached, this writes 1, 3, false, true,
                // false.
                writer.writeInt(activeIds.length);
            }
            writer.writeInt(honors.length);
            for (int i = 0; i < honors.length; i++) {
                writer.writeBoolean(honors[i].visible);
            }

            return writer.toByteArray();

        } catch (Exception e) {
        } finally {
            writer.close ();
        }

        // Only reached when writing fails, so save can store null.
        return null;
    }

    private void load() {
        String[][] entries = parseConfig(readConfigText("/honor.ini"));
        honors = new Item[entries.length];
        for (int i = 0; i < honors.length; i++) {
            try {
                String[] temp;
                // Field 0 is "id,type,name,money", field 1 the ids of required honors, field 2 the
                // rule count, and each later field "type,threshold" for one rule.
                temp = TextUtil.splitByComma(entries[i][0], ',');
                int id = Integer.parseInt(temp[0]);
                byte type = Integer.valueOf(temp[1]).byteValue();
                String name = temp[2];
                int money = Integer.parseInt(temp[3]);
                honors[i] = new Item(id, type, name, money);

                temp = TextUtil.splitCounted(entries[i][1], ',');
                int[] requiredIds = null;
                if (temp != null) {
                    requiredIds = new int[temp.length];
                    for (int j = 0; j < temp.length; j++) {
                        requiredIds[j] = Integer.parseInt(temp[j]);
                    }
                }

                if (requiredIds != null) {
                    // Required ids become a rule of kind 99, which checkHonors tests against
                    // activeIds instead of the values.
                    IntSetFilter filter = new IntSetFilter((byte) 99);
                    filter.setAllowedIds(requiredIds);
                    honors[i].addRule(filter);
                }

                // A failure partway through an entry is caught below, so that entry keeps only
                // what was built before the failure and loading goes on with the next one.
                int count = Integer.parseInt(entries[i][2]);
                for (int j = 1; j <= count; j++) {
                    temp = TextUtil.splitByComma(entries[i][j + 2], ',');// 奖励条件
                    type = Integer.valueOf(temp[0]).byteValue();
                    long threshold = Long.parseLong(temp[1]);
                    TimeGate gate = new TimeGate(type);
                    gate.threshold = threshold;
                    gate.mode = 1;
                    honors[i].addRule(gate);
                }
            } catch (Exception e) {
            }
        }
    }

    private static String readConfigText(String path) {
        try {
            String content = ProfileUtil.readText(path, true);
            // Empty or missing content is turned into an exception so the constructor's load stops
            // before any array is built.
            if (content == null || content.equals("")) {
                throw new NullPointerException(
                        "profile == null || profile.equals(\"\")");
            }
            return content;

        } catch (Exception e) {
            throw e;
        }
    }

    private static String[][] parseConfig(String profile) {
        int number;
        try {
            number = Integer.parseInt(TextUtil.getTagContent(profile, "NUM"));
            if (number <= 0) {
                throw new NumberFormatException("Docmunet's Nums = " + number);
            }
        } catch (java.lang.NumberFormatException e) {
            throw e;
        }

        String[][] honors = new String[number][];
        // 读取列表ID
        String segment = null;
        for (int i = 0; i < number; i++) {
            try {
                // Each entry sits under a tag named by its index, "0", "1" and so on.
                segment = TextUtil.getTagContent(profile, String.valueOf(i));
                int ruleCount = Integer.parseInt(
                        TextUtil.getTagContent(segment, "STANDNUM"));
                // Two fixed fields, the count, then the rules; STANDNUM 2 gives length 5 with
                // STANDINFO1 and STANDINFO2 at indices 3 and 4.
                honors[i] = new String[ruleCount + 2 + 1];
                honors[i][0] = TextUtil.getTagContent(segment, "HONORINFO");
                honors[i][1] = TextUtil.getTagContent(segment, "PROHONORID");
                honors[i][2] = String.valueOf(ruleCount);

                for (int j = 1; j <= ruleCount; j++) {
                    honors[i][j + 2] = TextUtil.getTagContent(segment, "STANDINFO" + j);
                }
            } catch (Exception e) {
                // A malformed entry leaves its slot null and the loop goes on.
                continue;
            }
        }

        return honors;
    }

    // 追加一个有效荣誉列id
    private void addActiveId(int id) {
        if (activeIds == null) {
            activeIds = new int[1];
            activeIds[0] = id;
            return;
        }

        // Copies into an array one slot longer; [4, 7] plus 9 becomes [4, 7, 9].
        int[] t = new int[activeIds.length + 1];
        System.arraycopy(activeIds, 0, t, 0, activeIds.length);
        t[t.length - 1] = id;
        activeIds = new int[t.length];
        System.arraycopy(t, 0, activeIds, 0, activeIds.length);
    }


    // 检查荣誉是否达成
    public int checkHonors(byte kind, long[] values) {
        // A null array only asks for the last reached id of the kind, without testing or saving
        // anything.
        if (values == null) {
            // 查询当前有效荣誉
            return findLastActiveId(kind);
        }
        this.values = values;

        boolean reached;
        for (int i = 0; i < honors.length; i++) {
            // Only honors not yet reached and of the requested kind are tested.
            if (!honors[i].visible && honors[i].kind == kind) {

                // 还不可见
                ObjectList rules = honors[i].getRules();
                int num = rules.size();
                if (num != 0) {
                    reached = false;
                    for (int j = 0; j < num; j++) {
                        Rule current = (Rule) rules.get(j);
                        if (current.kind == 99) {
                            // 对荣誉id进行检测
                            reached = current.acceptsIds(activeIds == null ? new int[0] : activeIds);
                        } else {
                            // 对数值进行检测
                            reached = current.acceptsTime(values[current.kind - 1]);
                        }

                        if (reached == false) { // 早早短路
                            break;
                        }
                    }
                } else {
                    // An honor with no rules is reached on its first check.
                    reached = true;
                }

                // 达成则记录
                if (reached) {
                    // 达成条件
                    honors[i].visible = reached;
                    // Recorded at once, so a later honor in the list that requires this one can be
                    // reached in the same call.
                    addActiveId(honors[i].id);

                    dirtyHonors.add(honors[i]);
                }
            }
        }

        if (dirtyHonors.size() > 0) {
            // 写到RMS
            try {
                save();
            } catch (javax.microedition.rms.
                     RecordStoreException ex) {
            }
        }


        // 清空
        if (dirtyHonors != null) {
            dirtyHonors.clear();
        }
        this.values = null;

        // Returns -1 when no honor of the kind is reached.
        return findLastActiveId(kind);
    }

    // 查看指定ID所代表的荣誉的名称
    public String getHonorName(int id) {
        for (int j = 0; j < honors.length; j++) {
            if (honors[j].id == id) {
                return honors[j].getLabel();
            }
        }
        // An unknown id gives an empty name.
        return "";
    }

    // 返回列表中该类别最后一个已达成的荣誉ID
    private int findLastActiveId(byte kind) {
        // Scanning from the end makes the result the reached honor of that kind that comes last in
        // the config.
        for (int i = honors.length - 1; i > -1; i--) {
            if (honors[i].visible && honors[i].kind == kind) {
                return honors[i].id;
            }
        }

        return -1;
    }

    // 该类别最后一个已达成荣誉的奖励(等级), 没有则为0
    public int findBonus(byte kind) {
        for (int i = honors.length - 1; i > -1; i--) {
            if (honors[i].visible && honors[i].kind == kind) {
                // Gives the cost of the last reached honor of the kind, or 0 when none is reached.
                return honors[i].getCost();
            }
        }

        return 0;
    }

    public int[] getActiveIds(byte kind) {
        ObjectList list = new ObjectList();
        for (int i = honors.length - 1; i > -1; i--) {
            if (honors[i].visible && honors[i].kind == kind) {
                // Ids are gathered from the end, so the returned array is in reverse config order;
                // null means none is reached.
                list.add(String.valueOf(honors[i].id));
            }
        }

        if (list.size() <= 0) {
            return null;
        }

        int[] ids = new int[list.size()];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = Integer.parseInt((String) list.get(i));
        }

        return ids;
    }


    // 重置
    public void reset() {
        // Clears both the id list and every visible flag, then writes that empty state to the
        // store.
        activeIds = null;
        for (int i = 0; i < honors.length; i++) {
            honors[i].visible = false;
        }

        try {
            save();
        }
        catch (Exception e) {
            e.printStackTrace ();

        }
    }

    /**
     * position is an index into honors, not an honor id. Returns 99999999 before config loads and
     * 0 on a kind mismatch or a position outside the list.
     */
    public long getValue(int position, byte type) {
        if (honors == null) {
            return 99999999L;
        }
        if (position < 0 || position >= honors.length || honors[position].kind != type) {
            return 0;
        }
        long value = 0;
        ObjectList rules = honors[position].getRules();
        int num = rules.size();
        // The loop does not stop early, so when several rules have kind 1 the last one's threshold
        // is returned.
        for (int i = 0; i < num; i++) {
            Rule current = (Rule) rules.get(i);
            if (current.kind == 1) {
                value = ( (TimeGate) current).threshold;
            }
        }

        return value;
    }
}
