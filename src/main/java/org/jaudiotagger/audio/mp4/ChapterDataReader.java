package org.jaudiotagger.audio.mp4;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.jaudiotagger.audio.exceptions.CannotReadException;
import org.jaudiotagger.audio.generic.ChapterData;
import org.jaudiotagger.audio.generic.Utils;
import org.jaudiotagger.audio.mp4.atom.Mp4BoxHeader;
import org.jaudiotagger.audio.mp4.atom.Mp4HdlrBox;
import org.jaudiotagger.audio.mp4.atom.Mp4MdhdBox;
import org.jaudiotagger.audio.mp4.atom.Mp4StcoBox;
import org.jaudiotagger.audio.mp4.atom.Mp4StszBox;
import org.jaudiotagger.audio.mp4.atom.Mp4SttsBox;
import org.jaudiotagger.audio.mp4.nodes.DefaultMutableTreeNode;

/**
 * Реализация вычитывания данных по главам.
 */
public class ChapterDataReader {
    
    /**
     * Compared with the lowercased, trimmed format code from readType.
     */
    static final Set<String> TEXT_TYPES = new HashSet<>(Arrays.asList("text", "tx3g"));
    
    static final Set<String> IMAGE_TYPES = new HashSet<>(Arrays.asList("png", "jpg", "jpeg", "bmp", "tif", "tiff", "gif"));
    
    public static Logger logger = Logger.getLogger("org.jaudiotagger.audio.mp4.qt");
    
    /**
     * Reads chapter data.
     *
     * @param raf      - direct access file
     * @param info     - audio header
     * @param atomTree - moov atom tree
     * @throws IOException
     */
    public static void readChapters(RandomAccessFile raf, Mp4AudioHeader info, Mp4AtomTree atomTree) throws IOException {
        // A chpl box takes precedence. Track-based QuickTime chapters are read only when no chpl
        // node exists.
        DefaultMutableTreeNode chplNode = atomTree.getChplNode();
        if (chplNode != null) {
            Object object = chplNode.getUserObject();
            if (object instanceof Mp4BoxHeader) {
                Mp4BoxHeader header = (Mp4BoxHeader) object;
                int dataLength = header.getDataLength();
                long available = raf.length() - header.getFilePos();
                // 8L keeps the sum in long arithmetic, so a dataLength near Integer.MAX_VALUE
                // cannot wrap to a negative value. Example: a box at 900 in a 1000-byte file with
                // dataLength 100 needs 108 bytes but has 100, so it is rejected.
                if (dataLength < 0 || dataLength + 8L > available) {
                    logger.warning("Chapter box length " + dataLength + " exceeds file size");
                    return;
                }
                // The buffer holds the 8-byte header too, so the offsets below count from the
                // start of the box.
                byte[] buf = new byte[dataLength + Mp4BoxHeader.HEADER_LENGTH];
                raf.seek(header.getFilePos());
                int len = raf.read(buf);
                // A short read parses nothing. 17 is offset 13 plus the 4-byte chapter count.
                if (len == buf.length && buf.length >= 17) {
                    Data data = new Data(buf);
                    data.index = 13;
                    // Read as big-endian and cast to int. A count of 2^31 or more becomes
                    // negative, and the loop then does not run.
                    int chapters = read32BitInteger(data);
                    for (int i = 0; i < chapters; i++) {
                        // Each entry needs an 8-byte time plus a 1-byte name length. A truncated
                        // entry stops the loop, and chapters already added stay.
                        if (data.index + 9 > buf.length) {
                            break;
                        }
                        long hundredNanoSeconds = read64BitLong(data);
                        // Peeks at the length byte without advancing; readString reads it again.
                        int nameLength = buf[data.index] & 0xff;
                        if (data.index + 1 + nameLength > buf.length) {
                            break;
                        }
                        String name = readString(data);
                        // Преобразование времени в 100-наносекундных интервалах (10 000 000 единиц в секунду) к миллисекундам
                        long start = hundredNanoSeconds / 10000;
                        info.addChapter(new ChapterData(start, null, name));
                    }
                }
            }
        } else {
            // пытаемся прочитать Quicktime chapters
            List<DefaultMutableTreeNode> trakNodes = atomTree.getTrakNodes();
            if (trakNodes != null && trakNodes.size() > 0) {
                readQuicktimeChapters(raf, info, trakNodes);
            }
        }
    }
    
    /**
     * Чтение данных по главам из Quicktime atoms.
     *
     * @param raf
     * @param info
     * @param trakNodes
     */
    public static void readQuicktimeChapters(RandomAccessFile raf, Mp4AudioHeader info,
    										 List<DefaultMutableTreeNode> trakNodes) {
        // Any exception abandons every QuickTime chapter, because chapters are added to info only
        // after all of them are built.
        try {
            // сканируем все траки и ищем метаданные глав
            Map<MetadataType, ChaptersMetadata> metadataMap = new HashMap<>();
            // For each MetadataType, only the track with the most offsets is kept. On a tie, the
            // first track wins.
            for (DefaultMutableTreeNode trak : trakNodes) {
                // читаем данные глав из трака
                ChaptersMetadata md = new ChaptersMetadata();
                
                // читаем формат
                md.format = readType(raf, trak);
                
                // Null only when the track has no stsd box. An stsd too short to hold a format
                // gives "", which is skipped below as having no type.
                if (md.format == null) {
                    logger.fine("Skipping trak type " + md.format + " when reading QT chapters");
                    continue;
                }
                
                // читаем тип
                if (IMAGE_TYPES.contains(md.format)) {
                    md.type = MetadataType.IMAGE;
                } else if (TEXT_TYPES.contains(md.format)) {
                    md.type = MetadataType.TEXT;
                }
                
                // пропускаем типы, которые не можем обрабатывать
                if (md.type == null) {
                    logger.fine("Skipping trak type " + md.format + " when reading QT chapters");
                    continue;
                }
                
                // читаем данные
                md.samplingRate = readSampleRate(raf, trak);
                // Sizes come from stsz, one per sample, and offsets from stco and stsc, one per
                // sample as well. hasAll only checks that the counts match.
                md.sizes = readSizes(raf, trak);
                md.offsets = readOffsets(raf, trak, md.sizes);
                md.times = readTimes(raf, trak);
                
                // заносим трак в мап, если метаданные по траку полные
                if (md.hasAll()) {
                    ChaptersMetadata existingValue = metadataMap.get(md.type);
                    if (existingValue != null && existingValue.offsets.size() >= md.offsets.size()) {
                        logger.warning("Skipping chapter metadata " + md.format + " with " + md.offsets.size() + " items, " +
                        	           "existing one has " + existingValue.offsets.size() + " items");
                        continue;
                    }
                    metadataMap.put(md.type, md);
                }
            }
            
            // читаем данные глав из текстового трака с тайминг инфой
            if (!metadataMap.isEmpty() && metadataMap.containsKey(MetadataType.TEXT)) {
                List<ChapterData> chapters = new ArrayList<>();
                
                ChaptersMetadata md = metadataMap.get(MetadataType.TEXT);
                
                // читаем данные
                long durationSoFar = 0;
                for (int i = 0; i < md.offsets.size(); i++) {
                    long available = Math.max(0L, raf.length() - md.offsets.get(i));
                    // Clamped so that a sample past the end of the file gives a zero-length buffer
                    // and a negative size gives 0.
                    byte[] buf = new byte[(int) Math.min(Math.max(0, md.sizes.get(i)), available)];
                    raf.seek(md.offsets.get(i));
                    // The return value is ignored. A short read leaves trailing zero bytes in buf.
                    raf.read(buf);
                    Data data = new Data(buf);
                    String name = "";
                    // A name that cannot be read leaves "", but the chapter is still added with
                    // its timing.
                    try {
                        name = readQuicktimeString(data);
                    } catch (Exception e) {
                        logger.log(Level.WARNING, "Error reading QT chapter name: " + e, e);
                    }
                    // Преобразуем тики в миллисекунды, количество тиков в секунду есть в md.samplingRate
                    long dur = (long) (md.times.get(i) * 1000.0 / md.samplingRate);
                    // Each start is the sum of the earlier durations, so the first chapter starts
                    // at 0 and each one begins where the previous ends.
                    chapters.add(new ChapterData(durationSoFar, dur, name));
                    durationSoFar += dur;
                }
                
                if (!chapters.isEmpty()) {
                    addImageData(metadataMap, chapters);
                    for (ChapterData chapter : chapters) {
                        info.addChapter(chapter);
                    }
                }
            }
        } catch (Exception e) {
            logger.log(Level.WARNING, "Unable to read iPod style chapters: " + e, e);
        }
    }

    /*
        Добавления данных по изображению к chapters
     */
    private static void addImageData(Map<MetadataType, ChaptersMetadata> metadataMap,
									 List<ChapterData> chapters) {
        ChaptersMetadata md = metadataMap.get(MetadataType.IMAGE);
        if (md != null) {
            // Image sample i goes to chapter i. Surplus images, or surplus chapters, get no cover.
            for (int i = 0; i < Math.min(md.offsets.size(), chapters.size()); i++) {
                ChapterData chapterData = chapters.get(i);
                chapterData.setHasCover(true);
                chapterData.setCoverLength(md.sizes.get(i));
                chapterData.setCoverOffset(md.offsets.get(i));
                chapterData.setCoverType(md.format);
            }
        }
    }

    /**
     * Получение offsets для сэмплов данных. stco gives the offset of each chunk; stsc (version
     * and flags, the entry count, then entries of first chunk from 1, samples per chunk and
     * description index) the samples of each run of chunks up to the next entry's first chunk,
     * which follow one another from the chunk's offset. Without stsc each chunk is one sample.
     *
     * @param raf   - файл для чтения
     * @param trak  - нода трака
     * @param sizes - sample sizes from stsz
     * @return offsets
     * @throws IOException
     */
    private static List<Integer> readOffsets(RandomAccessFile raf, DefaultMutableTreeNode trak, List<Integer> sizes) throws IOException {
        // Null when any box on the path is missing. hasAll then rejects the track.
        DefaultMutableTreeNode stco = trak.getNodeByPath(Arrays.asList("mdia", "minf", "stbl", "stco"));
        if (stco == null) {
            return null;
        }
        // читаем данные stbl box
        Mp4BoxHeader header = (Mp4BoxHeader) stco.getUserObject();
        ByteBuffer buffer = getBoxBuffer(raf, header);
        List<Integer> chunks = new Mp4StcoBox(header, buffer, true).getOffsets();
        DefaultMutableTreeNode stsc = trak.getNodeByPath(Arrays.asList("mdia", "minf", "stbl", "stsc"));
        if (stsc == null || sizes == null) {
            return chunks;
        }
        ByteBuffer runs = getBoxBuffer(raf, (Mp4BoxHeader) stsc.getUserObject());
        List<Integer> offsets = new ArrayList<>();
        for (int chunk = 0, entry = 0; chunk < chunks.size(); chunk++) {
            if (entry + 1 < runs.getInt(4) && runs.getInt(20 + 12 * entry) <= chunk + 1) {
                entry++;
            }
            int offset = chunks.get(chunk);
            for (int i = 0; i < runs.getInt(12 + 12 * entry) && offsets.size() < sizes.size(); i++) {
                offsets.add(offset);
                offset += sizes.get(offsets.size() - 1);
            }
        }
        return offsets;
    }
    
    /**
     * Получение mapped buffer для ноды.
     *
     * @param raf    - файл для чтения
     * @param header - заголовок бокса
     * @return byte buffer
     * @throws IOException
     */
    static MappedByteBuffer getBoxBuffer(RandomAccessFile raf, Mp4BoxHeader header) throws IOException {
        // Maps the box payload after a plain 8-byte header. Example: a 40-byte box at position
        // 1000 maps 32 bytes starting at 1008.
        return raf.getChannel().map(FileChannel.MapMode.READ_ONLY, header.getFilePos() + Mp4BoxHeader.HEADER_LENGTH, header.getLength() - Mp4BoxHeader.HEADER_LENGTH);
    }
    
    /**
     * Получение интервалов для трека
     *
     * @param raf  - файл для чтения
     * @param trak - нода трака
     * @return интервалы
     * @throws IOException
     */
    private static List<Long> readTimes(RandomAccessFile raf, DefaultMutableTreeNode trak) throws IOException {
        DefaultMutableTreeNode stts = trak.getNodeByPath(Arrays.asList("mdia", "minf", "stbl", "stts"));
        if (stts == null) {
            return null;
        }
        // читаем данные stbl box
        Mp4BoxHeader header = (Mp4BoxHeader) stts.getUserObject();
        ByteBuffer buffer = getBoxBuffer(raf, header);
        return new Mp4SttsBox(header, buffer).getTimes();
    }
    
    /**
     * Чтение размера чанков
     *
     * @param raf  - файл
     * @param trak - нода трака
     * @return размеры
     * @throws IOException
     */
    private static List<Integer> readSizes(RandomAccessFile raf, DefaultMutableTreeNode trak) throws IOException {
        DefaultMutableTreeNode stsz = trak.getNodeByPath(Arrays.asList("mdia", "minf", "stbl", "stsz"));
        if (stsz == null) {
            return null;
        }
        // читаем данные stbl box
        Mp4BoxHeader header = (Mp4BoxHeader) stsz.getUserObject();
        ByteBuffer buffer = getBoxBuffer(raf, header);
        return new Mp4StszBox(header, buffer).getSizes();
    }
    
    /**
     * Чтение частоты сэмплирования
     *
     * @param raf  файл
     * @param trak нода трака
     * @return частота сэмплирования
     * @throws IOException
     */
    static Integer readSampleRate(RandomAccessFile raf, DefaultMutableTreeNode trak) throws IOException {
        DefaultMutableTreeNode mdhd = trak.getNodeByPath(Arrays.asList("mdia", "mdhd"));
        if (mdhd == null) {
            return null;
        }
        // читаем данные mdia box
        Mp4BoxHeader header = (Mp4BoxHeader) mdhd.getUserObject();
        ByteBuffer buffer = getBoxBuffer(raf, header);
        return new Mp4MdhdBox(header, buffer).getSampleRate();
    }
    
    /**
     * Получение типа данных для трака
     *
     * @param raf  файл
     * @param trak нода трака
     * @return тип данных
     * @throws IOException
     */
    static String readType(RandomAccessFile raf, DefaultMutableTreeNode trak) throws IOException {
        DefaultMutableTreeNode stsd = trak.getNodeByPath(Arrays.asList("mdia", "minf", "stbl", "stsd"));
        if (stsd == null) {
            return null;
        }
        
        // читаем данные stbl box
        Mp4BoxHeader header = (Mp4BoxHeader) stsd.getUserObject();
        ByteBuffer buffer = getBoxBuffer(raf, header);
        
        // проверка размера данных, которые нас интересуют
        if (buffer.remaining() < 16) {
            return "";
        }
        
        // читаем тип из stsd box напрямую по смещению
        return Utils.getString(buffer, 12, 4, "UTF-8").replace('\0', ' ').trim().toLowerCase();
    }
    
    /**
     * Чтение хендлера данных
     *
     * @param raf  файл
     * @param trak нода трака
     * @return хендлер данных
     * @throws IOException
     */
    private static Mp4HdlrBox readHdlrBox(RandomAccessFile raf, DefaultMutableTreeNode trak)
            throws IOException, CannotReadException {
        DefaultMutableTreeNode hdlr = trak.getNodeByPath(Arrays.asList("mdia", "hdlr"));
        if (hdlr == null) {
            return null;
        }
        // читаем данные mdia box
        Mp4BoxHeader header = (Mp4BoxHeader) hdlr.getUserObject();
        ByteBuffer buffer = getBoxBuffer(raf, header);
        Mp4HdlrBox box = new Mp4HdlrBox(header, buffer);
        box.processData();
        return box;
    }
    
    /**
     * Data holder for reading methods
     */
    private static class Data {
        private byte[] data;
        private int index;
        
        private Data(byte[] data) {
            this.data = data;
            this.index = 0;
        }
    }
    
    /**
     * Chapters metadata
     */
    private static class ChaptersMetadata {
        private MetadataType type = null;
        private String format = null;
        private List<Integer> offsets = null;
        private List<Integer> sizes = null;
        private List<Long> times = null;
        private Integer samplingRate = null;
        
        /**
         * Requires all three tables to be non-empty and of equal length, so index i is valid in
         * each of them in the chapter loop.
         */
        public boolean hasAll() {
            return type != null && format != null &&
                    offsets != null && !offsets.isEmpty() &&
                    sizes != null && !sizes.isEmpty() &&
                    times != null && !times.isEmpty() &&
                    samplingRate != null && samplingRate > 0 &&
                    offsets.size() == sizes.size() && sizes.size() == times.size();
        }
    }
    
    private enum MetadataType {IMAGE, TEXT}
    
    /**
     * Read 64 bit long  from data.
     *
     * @param data data to read from
     * @return read value
     */
    public static long read64BitLong(Data data) {
        return readLong(data, 8);
    }
    
    /**
     * Read 32 bit integer from data.
     *
     * @param data data to read from
     * @return read value
     */
    public static int read32BitInteger(Data data) {
        // Values of 2^31 or more become negative after the cast.
        return (int) readLong(data, 4);
    }
    
    /**
     * Reads long from data
     *
     * @param data  data
     * @param bytes number of bytes to read the long value
     * @return read value
     */
    public static long readLong(Data data, int bytes) {
        // Big-endian. Example: bytes 0x01 0x02 give 258. With 8 bytes and a high first bit, the
        // result wraps to a negative long.
        long result = 0;
        for (int i = 0; i < bytes; i ++) {
            int num = data.data[data.index++] & 0xff;
            result <<= 8;
            result += num;
        }
        return result;
    }
    
    /**
     * Reads simple string from data.
     *
     * @param data data to read from
     * @return read string
     */
    public static String readString(Data data) {
        // One-byte length, so 0 to 255 bytes, decoded with the platform default charset.
        int len = (int) readLong(data, 1);
        String s = new String(data.data, data.index, len);
        data.index += len;
        return s;
    }
    
    /**
     * Читает строку из записи quicktime. Первые два байта содержат длину строки
     *
     * @param data данные
     * @return строка
     */
    public static String readQuicktimeString(Data data) {
        // Two-byte big-endian length, up to 65535. arraycopy throws if the length exceeds the
        // bytes left, and readQuicktimeChapters catches that.
        int len = (int) readLong(data, 2);
        byte[] contents = new byte[len];
        System.arraycopy(data.data, data.index, contents, 0, len);
        data.index += len;
        
        // если первые два байта содержат порядок байтов строки
        String s;
        // FF FE selects UTF-16LE and FE FF selects UTF-16BE, with the mark skipped. Anything else
        // is read as UTF-8. Strings under 2 bytes use the platform default charset.
        if (contents.length < 2) {
            s = new String(contents);
        } else {
            int b1 = contents[0] & 0xff;
            int b2 = contents[1] & 0xff;
            
            int skip = 0;
            String charsetName = "UTF-8";
            if (b1 == 0xff && b2 == 0xfe) {
                charsetName = "UTF-16LE";
                skip = 2;
            }
            if (b1 == 0xfe && b2 == 0xff) {
                charsetName = "UTF-16BE";
                skip = 2;
            }
            
            try {
                s = new String(contents, skip, contents.length - skip, charsetName);
            } catch (UnsupportedEncodingException e) {
                // UTF-8, UTF-16LE and UTF-16BE are charsets every Java platform must support, so
                // this fallback is not expected to run.
                s = new String(contents);
            }
        }
        
        return s;
    }
}
