/*
 * Pipes streamed audio payloads through an external ffmpeg process to re-encode them. The first
 * processStream call launches ffmpeg through start; each chunk is written to ffmpeg's stdin, while
 * ReaderThread copies its stdout into a shared ByteArrayHolder. After each non-final chunk the
 * caller waits regularWait ms, then replaces the payload with whatever output has accumulated. On
 * the last chunk, or through flush(), the input is closed and the process is awaited for up to
 * endWait, then destroyed, and the remaining output becomes the payload. configure must run before
 * initialize and processStream because it sets the executable path, and estimate predicts bitrate
 * and size without running ffmpeg.
 */
package com.bbn.roger.plugin.core.streaming;

import com.bbn.roger.config.AttributeDescription;
import com.bbn.roger.message.ByteArrayPayload;
import com.bbn.roger.message.Message;
import com.bbn.roger.message.Payload;
import com.bbn.roger.plugin.PluginContext;
import com.bbn.roger.plugin.PluginEstimator;
import com.bbn.roger.plugin.PluginGoal;
import com.bbn.roger.plugin.StreamPlugin;
import com.bbn.roger.plugin.exception.InsufficientConfigurationException;
import com.bbn.roger.plugin.exception.MalformedMetadataException;
import com.bbn.roger.plugin.exception.RogerInstantiationException;
import com.bbn.roger.plugin.exception.TransformFailedException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FfmpegPlugin implements PluginEstimator, StreamPlugin {
    private static final Logger LOGGER = LoggerFactory.getLogger(FfmpegPlugin.class);

    public static final String FFMPEG_LOCATION = "ffmpegLocation";
    public static final String BITRATE_ATTR_NAME = "desiredBitrate";
    public static final String OUTPUT_FORMAT_ATTR_NAME = "outputFormat";
    public static final String REGULAR_WAIT_ATTR_NAME = "regularWait";
    public static final String END_WAIT_ATTR_NAME = "endWait";
    public static final String MSG_BITRATE = "Bitrate";
    public static final String NUM_AUDIO_CHANNELS = "numAudioChannels";
    public static final String AUDIO_SAMPLING_FREQUENCY = "audioSamplingFrequency";


    private static final String DEFAULT_OUT_FORMAT = "mp3";


    /**
     * Queue handing output chunks from the reader thread to the processing thread. Both methods
     * lock byteList, so a drain never interleaves with an append.
     */
    private static class ByteArrayHolder {
        private LinkedList<byte[]> byteList;
        ByteArrayOutputStream baos;

        private ByteArrayHolder() {
            byteList = new LinkedList();
            baos = new ByteArrayOutputStream();
        }

        public void putBytes(byte[] bytes, int start, int length) {
            // The third argument is an exclusive end index; the only caller passes start 0, so
            // this copies exactly the bytes read, e.g. 300 bytes out of the 1048-byte buffer.
            byte[] contentBytes = Arrays.copyOfRange(bytes, start, length);
            synchronized(this.byteList) {
                this.byteList.addLast(contentBytes);
            }
        }

        /**
         * Concatenates every queued chunk in arrival order, removing each as it goes, then resets
         * baos so the next call returns only newer data. An empty queue yields an empty array.
         */
        public byte[] getBytes() {
            synchronized(this.byteList) {
                Iterator bytesIterator = this.byteList.iterator();

                while(bytesIterator.hasNext()) {

                    try {
                        baos.write((byte[])bytesIterator.next());
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                    bytesIterator.remove();
                }

                byte[] output = baos.toByteArray();
                baos.reset();
                return output;
            }
        }
    }

    private static class ReaderThread extends Thread {
        private final InputStream inStream;
        private final FfmpegPlugin.ByteArrayHolder byteArrayHolder;

        public ReaderThread(InputStream stream, FfmpegPlugin.ByteArrayHolder holder) {
            this.inStream = stream;
            this.byteArrayHolder = holder;
        }

        public void run() {
            // read until interrupted or the ffmpeg output ends
            while(!this.isInterrupted()) {
                try {
                    // A fresh buffer is allocated on each pass.
                    byte[] buffer = new byte[1048];
                    int numRead = this.inStream.read(buffer, 0, buffer.length);
                    // A negative count means ffmpeg closed its stdout, so the thread ends.
                    if(numRead < 0) {
                        return;
                    }
                    if(numRead > 0) {
                        this.byteArrayHolder.putBytes(buffer, 0, numRead);
                    }
                } catch (IOException e) {
                    // Read errors are ignored and the loop retries until the thread is
                    // interrupted, which flush does during teardown.
                    ;
                }
            }
        }
    }


    private static final Set<AttributeDescription> EMPTY_SET = new HashSet<>();
    private static final Set<AttributeDescription> CONFIGURATION_ATTRS = new HashSet<>();
    private static final Set<AttributeDescription> MSG_ATTRS = new HashSet();
    /**
     * Null means no -b:a option is passed to ffmpeg, and estimate leaves the bitrate alone.
     */
    private Integer audioBitrate;
    private String outputFormat;
    private String ffmpegLocation;
    private int regularWait = 50;
    private long endWait = 500L;
    private Integer numAudioChannels;
    private Integer audioSamplingFrequency;
    /**
     * Non-null only while an ffmpeg process is running; processStream starts a new process when it
     * is null.
     */
    private OutputStream ffmpegInput;
    private Process ffmpegProcess;
    private FfmpegPlugin.ByteArrayHolder outputBuffer;
    private FfmpegPlugin.ReaderThread readerThread;




    static {
        // The wait, channel and frequency options are declared as String, which matches the string
        // parsing done in configure.
        CONFIGURATION_ATTRS.add(new AttributeDescription(FFMPEG_LOCATION, "Location of ffmpeg executable. ex: '/usr/bin/ffmpeg'", true, String.class, false));
        CONFIGURATION_ATTRS.add(new AttributeDescription(OUTPUT_FORMAT_ATTR_NAME, "Output format, default is mp3", false, String.class, false));
        CONFIGURATION_ATTRS.add(new AttributeDescription(BITRATE_ATTR_NAME, "Desired Audio Bitrate in kbits/s, required if downsampling is desired", false, Integer.class, false));

        MSG_ATTRS.add(new AttributeDescription(MSG_BITRATE, "Current bitrate of the message", true, Integer.class, false));

        CONFIGURATION_ATTRS.add(new AttributeDescription(REGULAR_WAIT_ATTR_NAME, "how long to wait each call, in ms. Default is 50", false, String.class, false));
        CONFIGURATION_ATTRS.add(new AttributeDescription(END_WAIT_ATTR_NAME, "how long to wait after the last chunk, in ms. Default is 500", false, String.class, false));
        CONFIGURATION_ATTRS.add(new AttributeDescription(NUM_AUDIO_CHANNELS, "Number of audio channels.", false, String.class, false));
        CONFIGURATION_ATTRS.add(new AttributeDescription(AUDIO_SAMPLING_FREQUENCY, "Sampling frequency.", false, String.class, false));
    }

    /**
     * Gets the <b>configuration</b> attributes of the plugin
     *
     * @return a set of descriptions of the plugin's configuration attributes
     */
    @Override
    public Set<AttributeDescription> getConfigurationAttributes() {
        return CONFIGURATION_ATTRS;
    }

    /**
     * Configure this plugin instance according to the given options
     * and information from filter context
     */
    @Override
    public void configure(Map<String, Object> configurationOptions, PluginContext context) throws InsufficientConfigurationException {
        //assume all attributes have valid types
        String output = (String) configurationOptions.get(OUTPUT_FORMAT_ATTR_NAME);
        if (output != null) {
            this.outputFormat = output;
        } else {
            this.outputFormat = DEFAULT_OUT_FORMAT;
        }
        Integer rate = (Integer) configurationOptions.get(BITRATE_ATTR_NAME);
        if (rate != null) {
            this.audioBitrate = rate;
        } else {
            // Explicitly clears any bitrate left over from an earlier configure call.
            this.audioBitrate = null;
        }
        String ffmpeg = (String) configurationOptions.get(FFMPEG_LOCATION);
        if (ffmpeg == null) {
            throw new InsufficientConfigurationException("missing ffmpeg executable location");
        } else {
            this.ffmpegLocation = ffmpeg;
        }

        String wait = (String) configurationOptions.get(REGULAR_WAIT_ATTR_NAME);
        if (wait != null) {
            // Integer.parseInt throws NumberFormatException for a non-numeric value, and this
            // method does not catch it.
            this.regularWait = Integer.parseInt(wait);
        }

        String eWait = (String) configurationOptions.get(END_WAIT_ATTR_NAME);
        if (eWait != null) {
            this.endWait = Long.parseLong(eWait);
        }

        Object numAudioChannelsTmp = configurationOptions.get(NUM_AUDIO_CHANNELS);
        if (numAudioChannelsTmp != null) {
            // Using toString accepts either an Integer or a String value, e.g. 2 or "2".
            this.numAudioChannels = Integer.valueOf(numAudioChannelsTmp.toString());
        }

        Object audioSamplingFrequencyTmp = configurationOptions.get(AUDIO_SAMPLING_FREQUENCY);
        if (audioSamplingFrequencyTmp != null) {
            this.audioSamplingFrequency = Integer.valueOf(audioSamplingFrequencyTmp.toString());
        }

        LOGGER.info("ffmpeg plugin configured with outputFormat={}, audioBitrate={} (null means do not downsample), regular wait={}, end wait={}", outputFormat, audioBitrate, regularWait, endWait);
    }

    /**
     * Gets the actual instance ready to process requests
     */
    @Override
    public void initialize() throws RogerInstantiationException {
        File ffmpegFile = new File(ffmpegLocation);
        // canExecute also returns false when the file does not exist, so a wrong path fails here
        // rather than at the first message.
        if (!ffmpegFile.canExecute()) {
            throw new RogerInstantiationException("Cannot execute ffmpeg at " + ffmpegLocation);
        }
    }

    /**
     * @param isLastChunk indicates whether the given message is the last message of a stream;
     *                    <code>true</code> if it is the last message of a stream;
     *                    <code>false</code> otherwise
     * @throws TransformFailedException if writing to ffmpeg fails
     */
    @Override
    public void processStream(Message message, boolean isLastChunk) throws TransformFailedException {
        try {
            // Lazy start: the first chunk of each stream launches a fresh ffmpeg process.
            if (this.ffmpegInput == null) {
                this.start();
            }

            byte[] bytesToWrite = message.getPayload().getBytes();
            // The flush pushes the chunk to ffmpeg before the timed wait, so ffmpeg has data to
            // encode during that wait.
            this.ffmpegInput.write(bytesToWrite, 0, bytesToWrite.length);
            this.ffmpegInput.flush();
            if (isLastChunk) {
                flush(message);
            } else {
                //give ffmpeg a set period of time to produce output
                synchronized (Thread.currentThread()) {
                    // Waiting on the current thread's own monitor acts as a timed pause of
                    // regularWait ms. It ends early only on notify or interrupt.
                    Thread.currentThread().wait(regularWait);
                }

                // ffmpeg output is not aligned with input chunks, so this payload may be empty or
                // may hold data belonging to earlier chunks.
                message.setPayload(new ByteArrayPayload(this.outputBuffer.getBytes()));
            }
        } catch (InterruptedException e) {
            LOGGER.error("Interrupted Exception: {}", e);
            // Restores the interrupt flag that was cleared when InterruptedException was thrown,
            // so callers can still see it.
            Thread.currentThread().interrupt();
            throw new TransformFailedException("Ffmpeg transformation was interrupted", e);
        } catch (IOException e) {
            // Even when writing the last chunk fails, the process is torn down so the next stream
            // starts fresh; the exception is still thrown afterwards.
            if (isLastChunk) {
                flush(message);
            }
            throw new TransformFailedException("Ffmpeg transformation failed due to IO Exception", e);
        }

    }

    private void flush(Message message) {
        // need to close our stream and get our last output
        if ((this.ffmpegInput != null) && (this.ffmpegProcess != null)) {
            try {
                // Closing stdin gives ffmpeg end-of-input, so it can finish encoding and exit.
                this.ffmpegInput.close();
                // waitFor returns false if the process has not exited within endWait ms.
                boolean cleanEnd = this.ffmpegProcess.waitFor(this.endWait, TimeUnit.MILLISECONDS);
                if (cleanEnd) {
                    LOGGER.info("Closed ffmpeg input stream, ffmpeg process ended normally.");
                    // Lets the reader take ffmpeg's last output before the buffer is drained.
                    this.readerThread.join(this.endWait);
                } else {
                    LOGGER.warn("Ffmpeg process terminated abnormally");
                }
            } catch (IOException|InterruptedException e) {
                LOGGER.warn("Exception {}",e);
            } finally {
                // kill the process and reset
                this.ffmpegProcess.destroyForcibly();
                this.ffmpegProcess = null;
                if (this.readerThread != null) {
                    this.readerThread.interrupt();
                }
                this.ffmpegInput = null;
            }
        }

        // Set the outgoing payload
        if (this.outputBuffer != null) {
            message.setPayload(new ByteArrayPayload(this.outputBuffer.getBytes()));
        }
    }

    @Override
    public List<Message> flush() {
        // The stream-end flush wraps the remaining output in a new message and returns it as a
        // one-element list.
        Message message = new Message();
        flush(message);
        List<Message> returnList = new ArrayList<>();
        returnList.add(message);
        return returnList;
    }

    /**
     * Example: payloadSize 1000000 with a current bitrate of 128 and a target of 64 gives
     * 1000000*64/128 = 500000. An unknown current bitrate sets only the bitrate. Wav output, no
     * target, or a target that is not lower leaves the data unchanged. A missing payloadSize
     * throws NullPointerException on unboxing.
     */
    public Map<String, Object> estimate(Map<String, Object> initialData) throws MalformedMetadataException {
        HashMap<String, Object> estimateData = new HashMap(initialData);
        Integer currentBitRate = (Integer) initialData.get(MSG_BITRATE);
        int fileSize = (Integer) initialData.get("payloadSize");
        if (this.audioBitrate != null && !"wav".equalsIgnoreCase(outputFormat) && ((currentBitRate == null) || (this.audioBitrate < currentBitRate))) {
            if (currentBitRate != null) {
                int estimatedSize = fileSize * this.audioBitrate / currentBitRate;
                estimateData.put("payloadSize", estimatedSize);
            }

            estimateData.put(MSG_BITRATE, this.audioBitrate);
        }

        return estimateData;
    }

    @Override
    public boolean isApplicableTo(Message m) throws MalformedMetadataException {
        LOGGER.debug("Message metadata: {}", m.getMetadataReadOnly());

        // Any MIME type containing "audio", such as "audio/mpeg", qualifies.
        String mimeType = (String)m.getMetadata("MIME_Type");
        if(mimeType == null){
            LOGGER.warn("Message {} has null mimeType; not applicable.",m.getMessageID());
            return false;
        }
        return mimeType.contains("audio");
    }

    public Set<AttributeDescription> getRequiredMessageAttributes() {
        return MSG_ATTRS;
    }

    @Override
    public Set<AttributeDescription> getGeneratedMessageAttributes() {
        return EMPTY_SET;
    }


    public PluginGoal[] getGoals() {
        return new PluginGoal[]{PluginGoal.SHRINK_MESSAGE_SIZE, PluginGoal.TRANSFORM_PAYLOAD};
    }


    private void start() throws IOException {
        // stderr goes to this file in the working directory, and each start overwrites it.
        File ffmpeg_error = new File("ffmpeg_error.txt");
        List<String> cmd = new ArrayList();
        cmd.add(this.ffmpegLocation);
        cmd.add("-i");
        cmd.add("pipe:0");
        // Example command: ffmpeg -i pipe:0 -ac 2 -ar 44100 -b:a 64k -f mp3 pipe:1, where each
        // optional flag appears only when its field is set.
        if (this.numAudioChannels != null) {
            cmd.add("-ac");
            cmd.add(Integer.toString(this.numAudioChannels));
        }
        if (this.audioSamplingFrequency != null) {
            cmd.add("-ar");
            cmd.add(Integer.toString(this.audioSamplingFrequency));
        }
        if (this.audioBitrate != null) {
            cmd.add("-b:a");
            cmd.add(this.audioBitrate + "k");
        }
        cmd.add("-f");
        cmd.add(this.outputFormat);
        cmd.add("pipe:1");
        LOGGER.info("Executing the following ffmpeg command: {}", cmd);
        ProcessBuilder pb = new ProcessBuilder(cmd);
        LOGGER.info("COMMAND: {}", pb.command());
        pb.redirectOutput(ProcessBuilder.Redirect.PIPE);
        pb.redirectInput(ProcessBuilder.Redirect.PIPE);
        pb.redirectError(ffmpeg_error);
        this.ffmpegProcess = pb.start();
        this.ffmpegInput = this.ffmpegProcess.getOutputStream();
        InputStream ffmpegOutput = this.ffmpegProcess.getInputStream();
        this.outputBuffer = new FfmpegPlugin.ByteArrayHolder();
        // The reader starts before any chunk is written, so ffmpeg's stdout is drained from the
        // outset.
        this.readerThread = new FfmpegPlugin.ReaderThread(ffmpegOutput, outputBuffer);
        this.readerThread.start();
    }

    public Map<Class<? extends Payload>, Class<? extends Payload>> getPayloadMap() {
        Map<Class<? extends Payload>,Class<? extends Payload>> map = new HashMap<>();
        // Only byte-array payloads are accepted, because processStream reads the raw bytes and
        // writes a ByteArrayPayload back.
        map.put(ByteArrayPayload.class, ByteArrayPayload.class);
        return map;
    }
}
