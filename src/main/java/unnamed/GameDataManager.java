/*
 * Keeps the catalogue of game maps and skins. Twelve built-in maps and four built-in skins come
 * from the parallel tables below, and user-added ones come from two RMS key-value stores. The
 * constructor, reached through getInstance, builds the in-memory lists once. getMapData and
 * getSkin then look up an entry and load its content: from a bundled resource when the entry has a
 * path, or from the store when the path is null. Each store keeps an index record (MAP_ID_KEY or
 * SKIN_ID_KEY) holding a count and dash-joined keys, which the add and remove methods rewrite
 * together with the data record; each store access opens the store first and flushes it in a
 * finally block.
 */
package unnamed;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotOpenException;

public final class GameDataManager {
    /**
     * Passed to both RmsKeyValueStore constructors; being declared above them, it already holds 3
     * when their field initializers run.
     */
    private int version = 3;
    private static Logger logger = Logger.forTag("MapManager");
    /**
     * Created on the first getInstance call and returned unchanged afterwards.
     */
    private static GameDataManager instance;
    
    // RMS 存储实例
    private final RmsKeyValueStore mapStore = new RmsKeyValueStore("MAP_RMS", version);
    /**
     * mapStore holds the map index and map content records; skinStore holds the skin index and
     * skin image records.
     */
    private final RmsKeyValueStore skinStore = new RmsKeyValueStore("SKIN_RMS", version);

    // 地图配置数据
    private int[] mapIds = {1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12};
    /**
     * mapIds, mapNames, mapTypes, mapCategories and mapConfigPaths are parallel: entry i of each
     * describes one built-in map, so all five must keep the same length and order.
     */
    private String[] mapNames = {
        "冰天雪地", "大浪淘沙-3G", "飘雪穿云", "恶魔光线",
        "冰天雪地-竞技", "大浪淘沙-竞技", "飘雪穿云-竞技", "恶魔光线-竞技",
        "冰天雪地-休闲", "大浪淘沙-休闲", "飘雪穿云-休闲", "恶魔光线-休闲"
    };
    
    /**
     * Each type 0 to 3 appears once in every group of four, so each category holds exactly one
     * built-in map per type.
     */
    private byte[] mapTypes = {0, 1, 2, 3, 0, 1, 2, 3, 0, 1, 2, 3};
    /**
     * The first four entries are category 0, the next four 1, the last four 2; initMaps sorts
     * entries into lists by this value.
     */
    private final short[] mapCategories = {0, 0, 0, 0, 1, 1, 1, 1, 2, 2, 2, 2};
    private String[] mapConfigPaths = {
        "/russia/russia.ini", "/ddp/ddp.ini", "/llk/llk.ini", "/bubble/bubble.ini",
        "/russia/russiacompete.ini", "/ddp/ddpcompete.ini", "/llk/llkcompete.ini", "/bubble/bubblecompete.ini",
        "/russia/russiarelax.ini", "/ddp/ddprelax.ini", "/llk/llkrelax.ini", "/bubble/bubblerelax.ini"
    };

    /**
     * Built-in category-1 maps, filled only by initMaps; getCompeteMap searches it and addMap
     * checks it for id clashes.
     */
    private ItemDef[] competeMaps;
    /**
     * Built-in category-2 maps, filled only by initMaps; getRelaxMap searches it.
     */
    private ItemDef[] relaxMaps;
    /**
     * Category-0 built-in maps followed by maps read from mapStore; addMap appends to it and
     * removeMap removes from it.
     */
    private ObjectList allMaps;

    // 皮肤配置数据
    private ObjectList allSkins;
    /**
     * getSkin indexes skinConfigPaths by skin type, so position k must hold the config for type k;
     * skinIds, skinTypes and skinNames run parallel to it.
     */
    private String[] skinConfigPaths = {"/russia/skin.ini", "/ddp/skin.ini", "/llk/skin.ini", "/bubble/skin.ini"};
    private int[] skinIds = {1, 2, 3, 4};
    private byte[] skinTypes = {0, 1, 2, 3};
    private String[] skinNames = {"冰冻方块", "水果田园", "连线美食", "七彩泡泡"};

    // 各类型皮肤图片资源路径
    private static final String[] bubbleImagePaths = {
        "/bubble/ball.png", "/bubble/bg1.png", "/bubble/bg2.png", "/bubble/bg3.png",
        "/bubble/boom.png", "/bubble/covering.png", "/bubble/battery.png", "/pause.png",
        "/numbers.png", "/point.png", "/infofont.png",
        "/introduceBG.png", "/introduceRect.png", "/pausefont.png"
    };
    
    /**
     * loadImagesForType picks an image path array by skin type (0 russia, 1 ddp, 2 llk, 3 bubble)
     * and hands it to setFrames in this order, so reordering entries changes which image each
     * frame index gets.
     */
    private static final String[] ddpImagePaths = {
        "/ddp/bomb2.png", "/ddp/bottom.png", "/ddp/flit.png", "/ddp/fruit.png",
        "/ddp/rect.png", "/ddp/select.png", "/numbers.png", "/ddp/under.png",
        "/ddp/hit.png", "/ddp/hitNumber.png", "/pause.png", "/ddp/redo.png",
        "/infofont.png", "/ddp/time.png", "/introduceBG.png",
        "/introduceRect.png", "/pausefont.png"
    };
    
    private static final String[] llkImagePaths = {
        "/llk/figs.png", "/llk/rect.png", "/llk/bomb.png", "/llk/bottom.png", "/numbers.png",
        "/llk/select.png", "/llk/toolNumber.png", "/pause.png", "/infofont.png", "/llk/time.png",
        "/introduceBG.png", "/introduceRect.png", "/pausefont.png"
    };
    
    private static final String[] russiaImagePaths = {
        "/russia/brick.png", "/russia/bg1.png", "/russia/bg2.png", "/russia/bg3.png",
        "/numbers.png", "/pause.png", "/infofont.png",
        "/introduceBG.png", "/introduceRect.png", "/pausefont.png"
    };

    /**
     * Any failure reading either store is swallowed inside the two loaders, so construction still
     * yields all built-in entries.
     */
    public GameDataManager() {
        this.initMaps();
        this.initSkins();
    }

    public static final GameDataManager getInstance() {
        if (instance == null) {
            instance = new GameDataManager();
        }
        return instance;
    }

    // 初始化所有地图数据
    private void initMaps() {
        allMaps = new ObjectList(mapNames.length, 5);
        ObjectList competeList = new ObjectList(4, 1);
        ObjectList relaxList = new ObjectList(4, 1);
        
        // With the current tables, four maps land in each of the three lists.
        for (int i = 0; i < mapNames.length; ++i) {
            ItemDef item = new ItemDef(
                mapTypes[i],
                mapIds[i], 
                mapCategories[i], 
                mapNames[i], 
                mapConfigPaths[i]
            );
            
            // Category 0 goes to allMaps, 1 to competeMaps, and any other value to relaxMaps. Only
            // allMaps is searched by getMapsByType; the other two are reached through
            // getCompeteMap and getRelaxMap.
            if (item.getCategory() == 0) {
                allMaps.add(item);
            } else if (item.getCategory() == 1) {
                competeList.add(item);
            } else {
                relaxList.add(item);
            }
        }
        
        // 从 RMS 读取自定义地图
        try {
            // Stored maps are appended after the built-ins, so getMapsByType lists built-ins
            // first. readMapRecords returns its array only after every key parses, so a missing
            // index or a malformed key leaves allMaps with only the built-in entries.
            ItemDef[] records = this.readMapRecords();
            if (records != null) {
                for (int i = 0; i < records.length; ++i) {
                    allMaps.add(records[i]);
                }
            }
        } catch (Exception e) {
            // 静默忽略异常
        }
        
        // Copied into fixed arrays here; nothing assigns or changes them after this point.
        competeMaps = new ItemDef[competeList.size()];
        competeList.toArray(competeMaps);
        
        relaxMaps = new ItemDef[relaxList.size()];
        relaxList.toArray(relaxMaps);
    }

    private ItemDef[] readMapRecords() throws Exception {
        try {
            mapStore.ensureOpen();
            // The index record is an int count followed by that many UTF strings, one key per
            // stored map.
            byte[] idData = mapStore.get("MAP_ID_KEY");
            String[] keys = decodeStringArray(idData);
            // A missing index decodes to null, and returning null tells initMaps there are no
            // stored maps.
            if (keys == null || keys.length == 0) {
                return null;
            }
            
            ItemDef[] items = new ItemDef[keys.length];
            for (int i = 0; i < keys.length; ++i) {
                // Fields follow mapKey's order: type, id, category, name, data length. For
                // example, "1-20-0-Cave-512" gives type 1, id 20, category 0, name Cave and length
                // 512.
                String[] parts = TextUtil.splitByDash(keys[i], '-');
                byte type = Byte.parseByte(parts[0]);
                int id = Integer.parseInt(parts[1]);
                short category = Short.parseShort(parts[2]);
                String name = parts[3];
                int size = Integer.parseInt(parts[4]);
                
                // A null path marks the map as stored; readMapContent and getStoredMaps branch on
                // it.
                items[i] = new ItemDef(type, id, category, name, null);
                // The length is kept so that mapKey can rebuild the exact key the content was
                // saved under.
                items[i].setDataLength(size);
            }
            return items;
        } catch (Exception e) {
            throw e;
        } finally {
            if (mapStore != null) {
                mapStore.flush();
            }
        }
    }

    private void initSkins() {
        allSkins = new ObjectList(skinIds.length, 5);
        
        for (int i = 0; i < skinIds.length; ++i) {
            SpriteSet skin = new SpriteSet(
                skinTypes[i],
                skinIds[i],
                skinNames[i],
                skinConfigPaths[i]
            );
            allSkins.add(skin);
        }
        
        try {
            SpriteSet[] records = this.readSkinRecords();
            if (records != null) {
                for (int i = 0; i < records.length; ++i) {
                    allSkins.add(records[i]);
                }
            }
        } catch (Exception e) {
            // 静默忽略异常
        }
    }

    private SpriteSet[] readSkinRecords() throws Exception {
        try {
            skinStore.ensureOpen();
            byte[] idData = skinStore.get("SKIN_ID_KEY");
            String[] keys = decodeStringArray(idData);
            
            if (keys == null || keys.length == 0) {
                return null;
            }
            
            SpriteSet[] skins = new SpriteSet[keys.length];
            for (int i = 0; i < keys.length; ++i) {
                // Skin keys have four fields and no category: type, id, name and data length,
                // matching skinKey.
                String[] parts = TextUtil.splitByDash(keys[i], '-');
                byte type = Byte.parseByte(parts[0]);
                int id = Integer.parseInt(parts[1]);
                String name = parts[2];
                int size = Integer.parseInt(parts[3]);
                
                skins[i] = new SpriteSet(type, id, name, null);
                skins[i].setDataSize(size);
            }
            return skins;
        } catch (RuntimeException e) {
            throw e;
        } finally {
            if (skinStore != null) {
                skinStore.flush();
            }
        }
    }

    /**
     * Reads the index layout written by addMap, addSkin, removeMap and removeSkin: an int count,
     * then that many UTF strings. Null input or an IOException gives null, not an empty array.
     */
    private static String[] decodeStringArray(byte[] data) {
        DataReader reader = null;
        if (data == null) {
            return null;
        }
        try {
            reader = new DataReader(data);
            int count = reader.readInt();
            String[] strings = new String[count];
            for (int i = 0; i < strings.length; ++i) {
                strings[i] = reader.readUTF();
            }
            return strings;
        } catch (IOException e) {
            return null;
        } finally {
            if (reader != null) {
                reader.close();
            }
        }
    }

    // 根据类型和ID获取皮肤
    public final SpriteSet getSkin(byte type, int id) {
        // Scans every skin of the type without breaking, so when two skins share the id the last
        // one wins. Built-in skins load their config and bundled images; stored skins come from
        // skinStore. A miss becomes an exception, thrown unchecked through rethrow.
        try {
            SpriteSet result = null;
            SpriteSet[] skins = this.getSkinsByType(type);
            
            for (int i = 0; i < skins.length; ++i) {
                if (skins[i].getId() != id) continue;
                
                if (skins[i].getPath() != null) {
                    // The type, not the skin's own path, indexes skinConfigPaths, so the type must
                    // be 0 to 3.
                    String content = ProfileUtil.readText(skinConfigPaths[type], false);
                    Image[] images = loadImagesForType(type);
                    result = applySkinConfig(skins[i], content, images);
                } else {
                    result = loadSkin(skins[i]);
                }
            }
            
            if (result == null) {
                throw new Exception("找不到皮肤");
            }
            return result;
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    /**
     * Filters allSkins by getKind and returns an empty array when nothing matches.
     */
    public final SpriteSet[] getSkinsByType(byte type) {
        ObjectList list = new ObjectList(allSkins.size(), 5);
        for (int i = 0; i < allSkins.size(); ++i) {
            if (((SpriteSet) allSkins.get(i)).getKind() != type) continue;
            list.add(allSkins.get(i));
        }
        return (SpriteSet[]) list.toArray(new SpriteSet[list.size()]);
    }

    /**
     * The record under skinKey(skin) holds a UTF config string, an int image count, then for each
     * image an int length followed by that many encoded bytes. A missing record returns null,
     * which getSkin turns into its not-found exception.
     */
    private SpriteSet loadSkin(SpriteSet skin) throws Exception {
        DataReader reader = null;
        try {
            skinStore.ensureOpen();
            byte[] data = skinStore.get(skinKey(skin));
            if (data == null) {
                return null;
            }
            
            reader = new DataReader(data);
            String config = reader.readUTF();
            
            int imageNum = reader.readInt();
            
            Image[] images = new Image[imageNum];
            for (int i = 0; i < imageNum; ++i) {
                int imageLen = reader.readInt();
                byte[] imageData = new byte[imageLen];
                reader.readFully(imageData);
                // Each image is decoded from its own bytes; undecodable data throws and aborts the
                // whole load.
                images[i] = Image.createImage(imageData, 0, imageData.length);
            }
            
            return applySkinConfig(skin, config, images);
        } catch (RuntimeException e) {
            throw e;
        } finally {
            if (reader != null) {
                reader.close();
            }
            skinStore.flush();
        }
    }

    // 根据类型加载对应的图片资源
    private static Image[] loadImagesForType(byte type) {
        // Picks the bundled image set by type. An image that fails to load leaves a null slot, so
        // the array length and the frame indices stay fixed.
        String[] paths = null;
        
        switch (type) {
            case 0: paths = russiaImagePaths; break;
            case 1: paths = ddpImagePaths; break;
            case 2: paths = llkImagePaths; break;
            case 3: paths = bubbleImagePaths; break;
            default: break;
        }
        
        Image[] images = new Image[paths.length];
        for (int i = 0; i < images.length; ++i) {
            try {
                images[i] = Image.createImage(paths[i]);
            } catch (Exception e) {
            }
        }
        return images;
    }

    // 解析皮肤配置并应用到皮肤对象
    private static SpriteSet applySkinConfig(SpriteSet skin, String config, Image[] images) {
        // Expects tags IMGNUM and CHARNUM with positive counts, then IMG1 to IMGn and CHAR1 to
        // CHARm. Each of those is parsed by splitCounted, and its first four integers form a Rect.
        // With IMGNUM 2, tags IMG1 and IMG2 are read; a count of zero or less throws
        // NumberFormatException.
        int imgCount = 0;
        int charCount = 0;
        
        try {
            imgCount = Integer.parseInt(TextUtil.getTagContent(config, "IMGNUM"));
            charCount = Integer.parseInt(TextUtil.getTagContent(config, "CHARNUM"));
        } catch (NumberFormatException e) {
            throw e;
        }
        
        if (imgCount <= 0 || charCount <= 0) {
            throw new NumberFormatException("Docmunet's Nums = " + imgCount);
        }
        
        String[] imgTags = new String[imgCount];
        Rect[] imgRects = new Rect[imgCount];
        String[] charTags = new String[charCount];
        Rect[] charRects = new Rect[charCount];
        
        // 解析图片矩形
        for (int i = 0; i < imgCount; ++i) {
            imgTags[i] = TextUtil.getTagContent(config, "IMG" + (i + 1));
            int[] coords = TextUtil.toIntArray(TextUtil.splitCounted(imgTags[i], ','));
            imgRects[i] = new Rect(coords[0], coords[1], coords[2], coords[3]);
        }
        
        // 解析字符矩形
        for (int i = 0; i < charCount; ++i) {
            charTags[i] = TextUtil.getTagContent(config, "CHAR" + (i + 1));
            int[] coords = TextUtil.toIntArray(TextUtil.splitCounted(charTags[i], ','));
            charRects[i] = new Rect(coords[0], coords[1], coords[2], coords[3]);
        }
        
        // Character rectangles are passed before image rectangles. The same SpriteSet instance
        // held in allSkins is filled and returned, so the cached entry keeps these frames.
        skin.setFrames(images, charRects, imgRects);
        return skin;
    }

    public final PlayRecord getMapData(byte type, int id, int mapId) {
        try {
            ItemDef foundMap = null;
            // id picks the map file and mapId picks one level entry inside it. Lookup starts among
            // allMaps of the type (built-in category 0 plus stored maps), then tries the type's
            // one compete map and one relax map.
            ItemDef[] maps = this.getMapsByType(type);
            
            // 先在当前分类中查找
            for (int i = 0; i < maps.length; ++i) {
                if (maps[i].getId() == id) {
                    foundMap = maps[i];
                    break;
                }
            }
            
            // 如果没找到，在竞技和休闲地图中查找
            if (foundMap == null) {
                ItemDef competeMap = this.getCompeteMap(type);
                if (competeMap.getId() == id) {
                    foundMap = competeMap;
                } else {
                    ItemDef relaxMap = this.getRelaxMap(type);
                    if (relaxMap.getId() == id) {
                        foundMap = relaxMap;
                    } else {
                        throw new Exception("can't find tollgate");
                    }
                }
            }
            
            // Built-in maps read their bundled file; stored maps read their mapStore record.
            String mapContent = this.readMapContent(foundMap);
            if (mapContent != null) {
                return buildMapData(mapContent, mapId, foundMap);
            }
            throw new Exception("找不到图片了");
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    // 构建地图数据对象
    private PlayRecord buildMapData(String config, int mapId, ItemDef mapDef) throws Exception {
        try {
            // Columns are 0 MAPID, 1 IMG, 2 MAPARRARY, 3 CONFIG, as parseMapIndex fills them.
            // Before the comma split, MAPARRARY has the characters in
            // GameConstants.whitespaceChars removed. CONFIG starts with its count: "2,30000,60000"
            // gives times {30000, 60000}.
            String[][] mapConfigs = parseMapIndex(config);
            // mapId is matched against each entry's MAPID, not its position, so entry order in the
            // file does not matter.
            int mapIndex = findMapIndex(mapId, mapConfigs);
            
            if (mapIndex == -1) {
                throw new Exception("错了");
            }
            
            String mapImgData = mapConfigs[mapIndex][1];
            // MAPARRARY becomes one byte per comma-separated value.
            byte[] blockData = TextUtil.toByteArray(
                TextUtil.splitByComma(TextUtil.removeChars(mapConfigs[mapIndex][2], GameConstants.whitespaceChars), ',')
            );
            String[] timeStrings = TextUtil.splitCounted(mapConfigs[mapIndex][3], ',');
            long[] times = new long[timeStrings.length];
            
            for (int i = 0; i < times.length; ++i) {
                times[i] = Long.parseLong(timeStrings[i]);
            }
            
            // The level count is the number of entries in the file. It is stored on the shared
            // ItemDef, so it reflects the last file read for that map.
            mapDef.setLevelCount(mapConfigs.length);
            PlayRecord mapData = new PlayRecord(times, blockData, mapImgData);
            mapData.setRecord(mapId, mapDef, mapConfigs.length);
            return mapData;
        } catch (Throwable t) {
            throw t;
        }
    }

    // 读取地图配置内容
    private String readMapContent(ItemDef mapDef) throws Exception {
        // A stored map's record, under mapKey(mapDef), is a single UTF string; a missing record
        // throws.
        if (mapDef.getPath() != null) {
            return readProfile(mapDef.getPath());
        }
        
        // 从 RMS 读取自定义地图
        try {
            mapStore.ensureOpen();
            byte[] data = mapStore.get(mapKey(mapDef));
            if (data == null) {
                throw new Exception("wrong");
            }
            
            DataReader reader = null;
            try {
                reader = new DataReader(data);
                return reader.readUTF();
            } catch (UnsupportedEncodingException e) {
                throw e;
            } finally {
                reader.close();
            }
        } catch (Exception e) {
            throw e;
        } finally {
            mapStore.flush();
        }
    }

    /**
     * Searches only allMaps, so compete and relax maps never appear here; returns an empty array
     * when none match.
     */
    public final ItemDef[] getMapsByType(int type) {
        ObjectList list = new ObjectList(allMaps.size());
        for (int i = 0; i < allMaps.size(); ++i) {
            if (((ItemDef) allMaps.get(i)).getType() != type) continue;
            list.add(allMaps.get(i));
        }
        return (ItemDef[]) list.toArray(new ItemDef[list.size()]);
    }

    /**
     * Returns the first entry whose MAPID parses to mapId. A non-numeric or absent MAPID met
     * before the match ends the search with -1, as does finding no match.
     */
    private static int findMapIndex(int mapId, String[][] mapConfigs) {
        try {
            for (int i = 0; i < mapConfigs.length; ++i) {
                if (mapId == Integer.parseInt(mapConfigs[i][0])) {
                    return i;
                }
            }
        } catch (Exception e) {
            return -1;
        }
        return -1;
    }

    /**
     * Null or empty text becomes a NullPointerException, so getMapData fails before parsing.
     */
    private static String readProfile(String path) {
        try {
            String content = ProfileUtil.readText(path, true);
            if (content == null || content.equals("")) {
                throw new NullPointerException("profile == null || profile.equals(\"\")");
            }
            return content;
        } catch (Exception e) {
            throw e;
        }
    }

    // 解析地图索引配置
    private static String[][] parseMapIndex(String config) {
        // NUM gives the entry count, and entry i is the content of the tag named by the number i.
        // So NUM 3 reads tags 0, 1 and 2, each holding MAPID, IMG, MAPARRARY and CONFIG.
        int mapCount = 0;

        try {
            mapCount = Integer.parseInt(TextUtil.getTagContent(config, "NUM"));
            if (mapCount <= 0) {
                throw new NumberFormatException("Docmunet's Nums = " + mapCount);
            }
        } catch (NumberFormatException e) {
            throw e;
        }

        String[][] mapConfigs = new String[mapCount][4];
        String mapEntry = null;

        for (int i = 0; i < mapCount; ++i) {
            try {
                mapEntry = TextUtil.getTagContent(config, String.valueOf(i));
                mapConfigs[i][0] = TextUtil.getTagContent(mapEntry, "MAPID");
                mapConfigs[i][1] = TextUtil.getTagContent(mapEntry, "IMG");
                mapConfigs[i][2] = TextUtil.getTagContent(mapEntry, "MAPARRARY");
                mapConfigs[i][3] = TextUtil.getTagContent(mapEntry, "CONFIG");
            } catch (Exception e) {
                throw e;
            }
        }

        return mapConfigs;
    }

    /**
     * Returns the first category-1 map of the type, or null.
     */
    public final ItemDef getCompeteMap(byte type) {
        for (int i = 0; i < competeMaps.length; ++i) {
            if (competeMaps[i].getType() != type || competeMaps[i].getCategory() != 1) continue;
            return competeMaps[i];
        }
        return null;
    }

    /**
     * Returns the first category-2 map of the type, or null.
     */
    public final ItemDef getRelaxMap(byte type) {
        for (int i = 0; i < relaxMaps.length; ++i) {
            if (relaxMaps[i].getType() != type || relaxMaps[i].getCategory() != 2) continue;
            return relaxMaps[i];
        }
        return null;
    }

    /**
     * Returns silently when any skin, of any type, already has the id. The index is rebuilt from
     * the stored skins now in allSkins plus the new key and written before the data record. The
     * skin joins allSkins only after both writes succeed, and store errors propagate unchecked
     * through rethrow.
     */
    public final void addSkin(byte type, int id, String name, byte[] data) {
        for (int i = 0; i < allSkins.size(); ++i) {
            if (id != ((SpriteSet) allSkins.get(i)).getId()) continue;
            return;
        }

        StringBuffer keyBuffer = new StringBuffer();
        // Uses the same field order as skinKey, so loadSkin and removeSkin rebuild this exact key
        // from the SpriteSet. With type 2, id 7, name Cake and 3000 bytes the key is
        // 2-7-Cake-3000.
        keyBuffer.append(type).append('-').append(id).append('-').append(name).append('-').append(data.length);
        String key = keyBuffer.toString();

        SpriteSet[] existingSkins = getStoredSkins();
        String[] allKeys = new String[(existingSkins == null) ? 1 : existingSkins.length + 1];

        if (existingSkins == null) {
            allKeys[0] = key;
        } else {
            for (int i = 0; i < existingSkins.length; ++i) {
                allKeys[i] = skinKey(existingSkins[i]);
            }
            allKeys[existingSkins.length] = key;
        }

        try {
            skinStore.ensureOpen();
            DataWriter writer = new DataWriter();
            writer.writeInt(allKeys.length);
            for (int i = 0; i < allKeys.length; ++i) {
                writer.writeUTF(allKeys[i]);
            }
            byte[] keyData = writer.toByteArray();
            skinStore.put("SKIN_ID_KEY", keyData);
            // data must hold the layout loadSkin reads: UTF config, image count, then
            // length-prefixed image bytes.
            skinStore.put(key, data);

            SpriteSet newSkin = new SpriteSet(type, id, name, null);
            newSkin.setDataSize(data.length);
            allSkins.add(newSkin);
        } catch (Exception e) {
            throw rethrow(e);
        } finally {
            try {
                skinStore.flush();
            } catch (RecordStoreNotOpenException e) {
                e.printStackTrace();
            } catch (InvalidRecordIDException e) {
                e.printStackTrace();
            } catch (RecordStoreException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Does nothing when any map, of any type, already uses this id. The
     * category field is always 0, so a stored map is kept in allMaps and found through
     * getMapsByType. The index is written before the data record, and the new ItemDef joins
     * allMaps only after both writes succeed. data must hold one string in the form readMapContent
     * reads with readUTF. Its length becomes the last key field.
     */
    public final void addMap(byte type, int id, String name, byte[] data) {
        for (int i = 0; i < allMaps.size(); ++i) {
            if (((ItemDef) allMaps.get(i)).getId() != id) continue;
            return;
        }
        for (int i = 0; i < competeMaps.length; ++i) {
            if (competeMaps[i].getId() != id) continue;
            return;
        }
        for (int i = 0; i < relaxMaps.length; ++i) {
            if (relaxMaps[i].getId() != id) continue;
            return;
        }

        StringBuffer keyBuffer = new StringBuffer();
        // With type 1, id 20, name Cave and 512 bytes of data, the key is 1-20-0-Cave-512.
        keyBuffer.append(type).append('-').append(id).append('-').append(0).append('-').append(name).append('-').append(data.length);
        String newMapKey = keyBuffer.toString();

        ItemDef[] existingMaps = getStoredMaps();
        String[] allKeys = new String[(existingMaps == null) ? 1 : existingMaps.length + 1];

        if (existingMaps != null) {
            for (int i = 0; i < existingMaps.length; ++i) {
                allKeys[i] = mapKey(existingMaps[i]);
            }
        }
        // The new key goes last, so with two stored maps the index becomes their two keys followed
        // by this one.
        allKeys[allKeys.length - 1] = newMapKey;

        try {
            mapStore.ensureOpen();
            DataWriter writer = new DataWriter();
            writer.writeInt(allKeys.length);
            for (int i = 0; i < allKeys.length; ++i) {
                writer.writeUTF(allKeys[i]);
            }
            byte[] keyData = writer.toByteArray();
            mapStore.put("MAP_ID_KEY", keyData);
            mapStore.put(newMapKey, data);

            ItemDef newMap = new ItemDef(type, id, (short) 0, name, null);
            newMap.setDataLength(data.length);
            allMaps.add(newMap);
            System.out.println("已經添加了新的關卡");
        } catch (Exception e) {
            throw rethrow(e);
        } finally {
            try {
                mapStore.flush();
            } catch (RecordStoreNotOpenException e) {
                e.printStackTrace();
            } catch (InvalidRecordIDException e) {
                e.printStackTrace();
            } catch (RecordStoreException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Removing the map from allMaps first means getStoredMaps below already leaves it out, so the
     * rewritten index lists only the remaining maps; with none left it holds just a count of 0.
     * The data record is deleted before the index is rewritten. Store errors are printed, not
     * thrown, and the in-memory removal stays in effect.
     */
    public final void removeMap(ItemDef map) {
        allMaps.remove(map);
        String targetKey = mapKey(map);

        try {
            mapStore.ensureOpen();
            mapStore.remove(targetKey);

            try {
                ItemDef[] remainingMaps = getStoredMaps();
                String[] remainingKeys = new String[(remainingMaps == null) ? 0 : remainingMaps.length];
                DataWriter writer = new DataWriter();
                writer.writeInt(remainingKeys.length);

                for (int i = 0; i < remainingKeys.length; ++i) {
                    remainingKeys[i] = mapKey(remainingMaps[i]);
                    writer.writeUTF(remainingKeys[i]);
                }
                byte[] keyData = writer.toByteArray();
                mapStore.update("MAP_ID_KEY", keyData);
            } catch (IOException e) {
                e.printStackTrace();
            }
        } catch (RecordStoreFullException e) {
            e.printStackTrace();
        } catch (RecordStoreNotOpenException e) {
            e.printStackTrace();
        } catch (InvalidRecordIDException e) {
            e.printStackTrace();
        } catch (RecordStoreException e) {
            e.printStackTrace();
        } finally {
            try {
                mapStore.flush();
            } catch (RecordStoreNotOpenException e) {
                e.printStackTrace();
            } catch (InvalidRecordIDException e) {
                e.printStackTrace();
            } catch (RecordStoreException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Follows the same steps as removeMap, using skinStore, skinKey and SKIN_ID_KEY.
     */
    public final void removeSkin(SpriteSet skin) {
        allSkins.remove(skin);
        String targetKey = skinKey(skin);

        try {
            skinStore.ensureOpen();
            skinStore.remove(targetKey);

            try {
                SpriteSet[] remainingSkins = getStoredSkins();
                String[] remainingKeys = new String[(remainingSkins == null) ? 0 : remainingSkins.length];
                DataWriter writer = new DataWriter();
                writer.writeInt(remainingKeys.length);

                for (int i = 0; i < remainingKeys.length; ++i) {
                    remainingKeys[i] = skinKey(remainingSkins[i]);
                    writer.writeUTF(remainingKeys[i]);
                }
                byte[] keyData = writer.toByteArray();
                skinStore.update("SKIN_ID_KEY", keyData);
            } catch (IOException e) {
                e.printStackTrace();
            }
        } catch (RecordStoreFullException e) {
            e.printStackTrace();
        } catch (RecordStoreNotOpenException e) {
            e.printStackTrace();
        } catch (InvalidRecordIDException e) {
            e.printStackTrace();
        } catch (RecordStoreException e) {
            e.printStackTrace();
        } finally {
            try {
                skinStore.flush();
            } catch (RecordStoreNotOpenException e) {
                e.printStackTrace();
            } catch (InvalidRecordIDException e) {
                e.printStackTrace();
            } catch (RecordStoreException e) {
                e.printStackTrace();
            }
        }
    }

    // 生成地图的 RMS Key
    private static String mapKey(ItemDef map) {
        // Every map record is stored, read and deleted under this string, and readMapRecords
        // parses fields in this same order.
        StringBuffer sbuf = new StringBuffer();
        sbuf.append(map.getType()).append('-').append(map.getId()).append('-').append(map.getCategory())
            .append('-').append(map.getLabel()).append('-').append(map.getDataLength());
        return sbuf.toString();
    }

    // 生成皮肤的 RMS Key
    private static String skinKey(SpriteSet skin) {
        // Must match the four-field order readSkinRecords parses and addSkin writes.
        StringBuffer sbuf = new StringBuffer();
        sbuf.append(skin.getKind()).append('-').append(skin.getId()).append('-').append(skin.getName())
            .append('-').append(skin.getDataSize());
        return sbuf.toString();
    }

    /**
     * Reports only mapStore's free space; errors reach the caller unchanged through rethrow.
     */
    public final int freeSpace() throws RecordStoreException {
        try {
            try {
                mapStore.ensureOpen();
                return mapStore.freeSpace();
            } catch (RecordStoreFullException e) {
                throw e;
            } catch (RecordStoreException e) {
                throw e;
            } finally {
                mapStore.flush();
            }
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    /**
     * Returns null, not an empty array, both when nothing is stored and when no stored map has
     * this type.
     */
    public final ItemDef[] getStoredMapsOfType(int kind) {
        ObjectList list = new ObjectList(5);
        ItemDef[] storedMaps = getStoredMaps();
        if (storedMaps == null) {
            return null;
        }
        for (int i = 0; i < storedMaps.length; ++i) {
            if (storedMaps[i].getType() == kind) {
                list.add(storedMaps[i]);
            }
        }
        if (list.size() == 0) {
            return null;
        }
        ItemDef[] resultMaps = new ItemDef[list.size()];
        list.toArray(resultMaps);
        return resultMaps;
    }

    /**
     * Stored maps are those whose getPath() is null. Returns null when there are none, which
     * addMap and removeMap handle.
     */
    private ItemDef[] getStoredMaps() {
        ObjectList list = new ObjectList(5);
        for (int i = 0; i < allMaps.size(); ++i) {
            ItemDef map = (ItemDef) allMaps.get(i);
            if (map.getPath() != null) continue;
            list.add(map);
        }
        if (list.size() == 0) {
            return null;
        }
        return (ItemDef[]) list.toArray(new ItemDef[list.size()]);
    }

    /**
     * Returns null, not an empty array, both when nothing is stored and when no stored skin has
     * this kind.
     */
    public final SpriteSet[] getStoredSkinsOfType(int kind) {
        ObjectList list = new ObjectList(5);
        SpriteSet[] storedSkins = getStoredSkins();
        if (storedSkins == null) {
            return null;
        }
        for (int i = 0; i < storedSkins.length; ++i) {
            if (storedSkins[i].getKind() == kind) {
                list.add(storedSkins[i]);
            }
        }
        if (list.size() == 0) {
            return null;
        }
        SpriteSet[] resultSkins = new SpriteSet[list.size()];
        list.toArray(resultSkins);
        return resultSkins;
    }

    /**
     * Stored skins are those whose path is null; returns null when there are none, which addSkin
     * and removeSkin handle.
     */
    private final SpriteSet[] getStoredSkins() {
        ObjectList list = new ObjectList(5);
        for (int i = 0; i < allSkins.size(); ++i) {
            SpriteSet skin = (SpriteSet) allSkins.get(i);
            if (skin.getPath() != null) continue;
            list.add(skin);
        }
        if (list.size() == 0) {
            return null;
        }
        return (SpriteSet[]) list.toArray(new SpriteSet[list.size()]);
    }

    // 不声明受检异常而原样重新抛出
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast to T, inferred as RuntimeException at the call sites, lets checked exceptions
        // leave methods that do not declare them. The method never returns; callers write throw
        // rethrow(t) so the compiler treats that branch as ending there.
        throw (T) thrown;
    }
}
