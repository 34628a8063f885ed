/*
 * Splits a varchar into words with a jieba segmenter in search mode and returns them as a varchar
 * array. Before each split, initWordDict checks a shared flag. When the flag is unset, it fetches
 * the user dictionary from a dictionary server into a temp file, loads it into the jieba
 * dictionary and builds a new segmenter. flush_dict_cache only clears that flag, so the reload
 * happens lazily on the next split_word call on the same worker.
 */
package cn.thinkingdata.presto.udf.scalar;

import com.google.common.base.Throwables;
import com.huaban.analysis.jieba.JiebaSegmenter;
import com.huaban.analysis.jieba.SegToken;
import com.huaban.analysis.jieba.WordDictionary;

import io.airlift.log.Logger;
import io.airlift.slice.Slice;
import io.trino.spi.StandardErrorCode;
import io.trino.spi.TrinoException;
import io.trino.spi.block.Block;
import io.trino.spi.block.BlockBuilder;
import io.trino.spi.function.Description;
import io.trino.spi.function.LiteralParameters;
import io.trino.spi.function.ScalarFunction;
import io.trino.spi.function.SqlType;
import io.trino.spi.type.StandardTypes;
import io.trino.spi.type.VarcharType;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.Socket;
import java.nio.file.Paths;
import java.util.List;

import org.apache.commons.io.IOUtils;

public class TaWordSplitFunction {
    private static final Logger logger = Logger.get(TaWordSplitFunction.class);
    private static final String TEMP_DICT_FILE_PATH = "/tmp/ta_word.dict";
    /**
     * These statics are shared by every query on the worker; they are written only under the class
     * lock (initWordDict, flushWordDictCache), so one call at a time downloads and loads the
     * dictionary.
     */
    private static boolean isInit;
    private static JiebaSegmenter segmenter;

    private TaWordSplitFunction() {
    }

    @Description("split word to array")
    @ScalarFunction("split_word")
    @LiteralParameters("x")
    @SqlType("array(varchar(x))")
    public static Block splitWord(@SqlType("varchar(x)") Slice wordSlice) {
        if(wordSlice == null){
            return null;
        }
        // Runs on every call and takes the class lock, so concurrent splits briefly wait on each
        // other and are all held up while a reload downloads.
        initWordDict();
        String wordStr = wordSlice.toStringUtf8();
        // Strings of zero or one character skip the segmenter, so an empty input gives a
        // one-element array holding the empty string.
        if(wordStr.length() <= 1){
            return arrayToBlock(new String[]{wordStr});
        }
        List<SegToken> tokens = segmenter.process(wordStr, JiebaSegmenter.SegMode.SEARCH);
        String[] resultArray = new String[tokens.size()];
        for (int i = 0; i < tokens.size(); i++) {
            resultArray[i] = tokens.get(i).word;
        }
        return arrayToBlock(resultArray);
    }

    @Description("flush word dict cache")
    @ScalarFunction("flush_dict_cache")
    @SqlType(StandardTypes.BIGINT)
    public static synchronized long flushWordDictCache() {
        // The old segmenter stays in use until the next initWordDict replaces it. The constant 1
        // only gives the SQL call a value.
        isInit = false;
        return 1;
    }

    private static synchronized void initWordDict(){
        try{
            if(!isInit){
                logger.info("--------init user word dict--------");
                // The download must finish before loadUserDict reads the file. isInit is set last,
                // so any failure leaves it false and the next call retries the whole sequence.
                syncWordDictFromCenterDict();
                WordDictionary.getInstance().loadUserDict(Paths.get(TEMP_DICT_FILE_PATH));
                segmenter = new JiebaSegmenter();
                isInit = true;
            }
        }catch (Exception e){
            // The stack trace is folded into the message so that the query error shows the cause.
            throw new TrinoException(StandardErrorCode.GENERIC_USER_ERROR, "init user word dict failed: " + Throwables.getStackTraceAsString(e));
        }
    }

    private static void syncWordDictFromCenterDict() throws IOException {
        String centerDictFilePath = "/data/split_word.dict";
        try (Socket socket = new Socket("dict-server.example", 19038);
                PrintWriter pw = new PrintWriter(socket.getOutputStream())) {
            // The 60-second limit applies to each blocking read and is set only after the
            // connection is made.
            socket.setSoTimeout(60 * 1000);
            // The request has no line terminator. The reply is everything the server sends until
            // it closes the stream, and it overwrites the temp file's previous contents.
            pw.write("get " + centerDictFilePath);
            pw.flush();
            try (FileOutputStream fileOutputStream = new FileOutputStream(TEMP_DICT_FILE_PATH)) {
                IOUtils.copy(socket.getInputStream(), fileOutputStream);
            }
        }
    }

    private static Block arrayToBlock(String[] strArray) {
        BlockBuilder arrayBlockBuilder = VarcharType.VARCHAR.createBlockBuilder(null, 4, 6);
        for (String str : strArray) {
            VarcharType.VARCHAR.writeString(arrayBlockBuilder, str);
        }
        return arrayBlockBuilder.build();
    }
}
