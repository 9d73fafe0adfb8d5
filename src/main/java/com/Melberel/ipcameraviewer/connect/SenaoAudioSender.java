/*
 * Records mono 16-bit 8 kHz microphone audio and streams it to a camera inside one long multipart
 * HTTP POST. startAudioStream launches an audio thread that builds the post, starts a second
 * thread to execute it, and pumps recorded samples through a piped stream that the post body reads
 * from. The samples go out as raw PCM or u-law, chosen by the codec name. The threads share
 * volatile flags: the post body sets isStreaming when it begins writing, the post thread's reply
 * sets mConnectStatus, and stopAudioStream sets isQuitting. Any of these ending the pump loop
 * leads to cleanup and one listener callback.
 */
package com.Melberel.ipcameraviewer.connect;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.util.Base64;

import app.connector.Credentials;

import app.logging.FileLogger;

import com.Melberel.ipcameraviewer.model.ByteQueue;
import com.Melberel.ipcameraviewer.model.ViewerConfig;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.nio.charset.Charset;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.InputStreamBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.util.EntityUtils;

/**
 * Sends microphone audio to the camera as a multipart HTTP post.
 */
public class SenaoAudioSender {
    private static final boolean DEBUG = ViewerConfig.debug;
    private static final String TAG = "SenaoAudioSender";
    /**
     * Default u-law full scale, used by encode when it is given a non-positive maxUlaw; with 8192
     * the scale factor is 2^29/8192 = 65536, so a sample passes through unscaled.
     */
    private static final int MAX_ULAW = 8192;
    /**
     * Fixed-point shift for the scale factor in encode: each sample is multiplied by the scale and
     * then shifted right by this many bits.
     */
    private static final int SCALE_BITS = 16;
    /**
     * Length reported for the open-ended audio part, so the multipart body has a finite declared
     * size even though the pipe is read until it is closed.
     */
    private final int CONTENT_FIXED_LENGTH = 99999999;
    /**
     * Multipart boundary; it must match both the entity built in prepareAudioStream and the
     * Content-Type header, and the audio thread writes its closing form into the pipe when
     * stopping.
     */
    private final String MULTIPART_SEPERATOR = "-----------------------------6066166931395477081095466896";
    private final int HTTP_TIMEOUT_CONNECT=15 * 1000;  //wait connection
    private final int HTTP_TIMEOUT_SOCKET=15 * 1000;  //wait response
    private SenaoAudioEventListener mSenaoAudioEventListener=null;
    /**
     * Set only by stopAudioStream for the span of a stop; the audio thread checks it to end its
     * loops, and at the end it selects onAudioDeviceStopped over a status callback.
     */
    private volatile boolean isQuitting = false;
    private int mHttpResultCode = -1;
    private HttpConnector mConnector=null;
    private Thread mAudioProcessThread=null;
    /**
     * UNKNOWN while audio should keep flowing; the post thread or an interrupted wait moves it to
     * BUSY, DISABLED or BROKEN, and the audio loop stops once it is anything else.
     */
    private volatile ConnectStatus mConnectStatus;
    private HttpResponse mHttpResponse=null;
    private ByteQueue mByteArrayQueue=null;
    /**
     * The audio thread writes into pipeout and the post thread reads pipein as the part body;
     * piped streams need two distinct threads, so the post must run on its own thread.
     */
    private PipedInputStream pipein=null;
    private PipedOutputStream pipeout=null;
    private HttpPost mHttpPost = null;
    /**
     * Set by the post body once HttpClient starts writing it; the audio thread waits for it before
     * pumping and uses it to decide whether to send the closing boundary and abort.
     */
    private volatile boolean isStreaming = false;
    private Thread mPostThread = null;


    /**
     * Callbacks delivered on the audio thread when a session ends: a status callback after a
     * failure or refusal, or onAudioDeviceStopped after stopAudioStream.
     */
    public interface SenaoAudioEventListener {     //call back events
        void onAudioDeviceOff(); // disabled

        void onAudioDeviceUnreachable();  // broken
        void onAudioDeviceBusy();

        void onAudioDeviceStopped();

    }

    public SenaoAudioSender() {
        if(DEBUG) FileLogger.debug(TAG, "created");
    }

    /**
     * Holds a single listener; a later call replaces the earlier one.
     */
    public void addSenaoAudioEventListener(SenaoAudioEventListener senaoAudioEventListener) {
        mSenaoAudioEventListener = senaoAudioEventListener;
    }

    /**
     * Maps a final status onto the listener: DISABLED to off, BUSY to busy, UNKNOWN and BROKEN to
     * unreachable, OK to nothing. Without a listener it does nothing.
     */
    private void applyConnectStatus(ConnectStatus status) {
        if(mSenaoAudioEventListener == null) return;

        if(DEBUG) FileLogger.debug(TAG, "apply connect status: " + getConnectStatusString(status));

        switch(status) {
            case OK:
                break;
            case DISABLED:
                mSenaoAudioEventListener.onAudioDeviceOff();
                break;
            case BUSY:
                mSenaoAudioEventListener.onAudioDeviceBusy();
                break;
            case UNKNOWN:
            case BROKEN:
            default:
                mSenaoAudioEventListener.onAudioDeviceUnreachable();
        }
    }

    /**
     * Returns false without side effects on a null argument, while a stop is in progress, or while
     * a previous audio thread is still alive. Otherwise it resets per-session state and returns
     * true as soon as the thread is started, before any connection is tried.
     */
    public boolean startAudioStream(final HttpConnector connector, final HttpConnector.AudioInfo info) {
        if(connector == null) {
            return false;
        }

        if(info == null) {
            return false;
        }

        if(isQuitting) {
            return false;
        }

        if(mAudioProcessThread != null && mAudioProcessThread.isAlive()) {
            return false;
        }

        mConnector = connector;
        mHttpPost = null;
        mByteArrayQueue=null;
        pipein=null;
        pipeout=null;
        isStreaming = false;
        // UNKNOWN is the keep-streaming state that both the audio loop and the post body test, so
        // it must be reset before the thread starts.
        mConnectStatus= ConnectStatus.UNKNOWN;

        mAudioProcessThread = new Thread() {
            public void run() {
                FileLogger.debug(TAG, "start audio stream: ");
                setPriority(Thread.MAX_PRIORITY);
                try {
                    // The boolean result is ignored; outcomes reach the caller only through the
                    // listener.
                    audioSendProcess(info);
                }catch (IOException ex) {
                    FileLogger.logException(TAG, ex);
                }
            }
        };
        mAudioProcessThread.start();
        return true;
    }

    /**
     * Blocking: marks quitting, aborts the in-flight post to unblock the post thread, then joins
     * the audio thread, which itself joins the post thread. It returns at once if nothing is
     * running or a stop is already under way.
     */
    public void stopAudioStream() {

        if(mAudioProcessThread == null || !mAudioProcessThread.isAlive()) {
            return;
        }

        if(isQuitting) {
            return;
        }

        isQuitting = true;

        FileLogger.info(TAG, "stopping audio stream...");

        if(mHttpPost != null) {
            try {
                mHttpPost.abort();
            }catch(final Exception ex) {
                FileLogger.logException(TAG, ex);
            }
        }

        try {
            mAudioProcessThread.join();
        }catch(Exception ex) {
            FileLogger.logException(TAG, ex);
        }

        FileLogger.info(TAG, "stopping audio stream done.");
        // Cleared only after the join, so a start attempted during the stop is rejected and the
        // audio thread sees isQuitting throughout its cleanup.
        isQuitting = false;
    }

    /**
     * Audio part body backed by the pipe: it reports a fixed length and writes its content at most
     * once per instance.
     */
    private class MyInputStreamBody extends InputStreamBody {
        private boolean isStarted = false;

        MyInputStreamBody(InputStream in, String filename) {
            super(in, filename);
        }

        @Override
        public long getContentLength() { //tricky method to tell data length
            return CONTENT_FIXED_LENGTH;
        }

        @Override
        public void writeTo(OutputStream out) throws IOException {
            // A post whose session already has a status, or is stopping, writes nothing.
            if(mConnectStatus != ConnectStatus.UNKNOWN || isQuitting) {
                FileLogger.info(TAG, "stale request.");
                return;
            }

            if(DEBUG) FileLogger.debug(TAG, "try start write to...");

            // isStarted keeps a repeated write from replaying the pipe, and setting isStreaming
            // releases the audio thread's wait loop. super.writeTo then copies from the pipe until
            // end of stream, so this call blocks for the whole session.
            if(!isStarted) {
                if(DEBUG) FileLogger.debug(TAG, "start write to now...");
                isStreaming = true;
                isStarted = true;
                super.writeTo(new MyOutputStream(out));
            }
        }
    }

    /**
     * Passes bytes straight to the connection while counting them for the debug log.
     */
    private static class MyOutputStream extends FilterOutputStream {
        private int transferred = 0;

        public MyOutputStream(OutputStream out) {
            super(out);
        }

        @Override
        public void write(int oneByte) throws IOException {
            out.write(oneByte);
            ++transferred;
            if(DEBUG)FileLogger.debug(TAG, "my output write " + transferred + " already.");
        }

        @Override
        public void write(byte[] buffer, int offset, int count) throws IOException {
            out.write(buffer, offset, count);
            transferred += count;
            if(DEBUG) FileLogger.debug(TAG, "my output serial write " + transferred + " already.");
        }
    }

    /**
     * Runs on the audio thread. It returns false if info is null, or if the post cannot be
     * prepared (reporting BROKEN in that case). Otherwise it pumps audio until a stop, a status, a
     * failed read or a failed pipe write, then cleans up and returns true.
     */
    private boolean audioSendProcess(final HttpConnector.AudioInfo info) throws IOException {
        if(info == null) {
            return false;
        }


        // The path is appended only when the URL does not already contain it: with url U and path
        // /a the target is U/a, but if U already includes /a it is used as is.
        String source = info.url;
        if(info.path != null) {
            if(!info.url.contains(info.path)) {
                source += info.path;
            }
        }

        String type = info.codec;

        int channelConfig = AudioFormat.CHANNEL_IN_MONO;
        int sampleSizeInBits = AudioFormat.ENCODING_PCM_16BIT;
        int sampleRate = 8000;
        // Minimum AudioRecord size in bytes; both arrays are derived from it. If it returned 640,
        // buf holds 1280 bytes and samples holds 640 shorts, so one full read yields 1280 PCM
        // bytes or 640 u-law bytes, and u-law output always fits in buf.
        final int reqSizeSampleCalc = AudioRecord.getMinBufferSize(
                                        sampleRate,
                                        channelConfig,
                                        sampleSizeInBits);
        // buf.length is the AudioRecord buffer size; each loop writes what it queued to the pipe.
        byte[] buf=  new byte[reqSizeSampleCalc * 2]; //bytes 16 bit
        short[] samples=  new short[reqSizeSampleCalc];   // 16 bit


        int ulawLength = 0;
        mByteArrayQueue = new ByteQueue(1000);

        if(DEBUG) FileLogger.debug(TAG, "set sample size=" + reqSizeSampleCalc + ", type=" + type + " (" + buf.length +")");

        // Connected before prepareAudioStream, so the post body can read from pipein while this
        // thread writes to pipeout.
        pipein = new PipedInputStream();
        pipeout = new PipedOutputStream(pipein);

        // On failure nothing has been recorded yet, so only the pipes need closing before
        // reporting BROKEN.
        if(!prepareAudioStream(source, pipein)) {
            FileLogger.error(TAG, "get audio output stream failed!");
            applyConnectStatus(ConnectStatus.BROKEN);
            try {
                pipein.close();
                pipeout.close();
            }catch(Exception ex) {
                FileLogger.logException(TAG, ex);
            }
            return false;
        }

        // feed it an IO stream.
        AudioRecord aInput = new AudioRecord(MediaRecorder.AudioSource.MIC,
                                            sampleRate,
                                            channelConfig,
                                            sampleSizeInBits,
                                            buf.length);

        // Recording starts before the post thread, so samples accumulate in the AudioRecord buffer
        // while the connection is made.
        aInput.startRecording();
        // Any codec name other than ulaw, compared case-insensitively, sends raw little-endian
        // PCM.
        boolean isULaw=type.equalsIgnoreCase("ulaw");
        if(DEBUG) FileLogger.debug(TAG, "start streaming...");
        // prepareAudioStream created mPostThread but did not start it; starting it runs the
        // request that eventually pulls from pipein.
        mPostThread.start();

        //wait for input stream got bound
        while(!isStreaming && !isQuitting && mConnectStatus==ConnectStatus.UNKNOWN) {
            if(DEBUG) FileLogger.debug(TAG, "wait for streaming on...");
            try {
                Thread.sleep(200);
            }catch(final Exception ex) {
                FileLogger.logException(TAG, ex);
                // An interrupted wait counts as a broken connection unless the post already
                // reported a status, and either way the pump loop below is skipped.
                if(mConnectStatus==ConnectStatus.UNKNOWN) {
                    mConnectStatus = ConnectStatus.BROKEN;
                }
                break;
            }
        }

        while (!isQuitting && mConnectStatus==ConnectStatus.UNKNOWN) {
            // Blocks until samples are available; a negative count is an AudioRecord error code
            // and ends the loop.
            int readSize = aInput.read(samples, 0, samples.length);
            if (readSize < 0) {
                FileLogger.error(TAG, "audio read failed: " + readSize);
                break;
            }

            // Little-endian bytes of the first readSize samples; those samples are also zeroed in
            // place.
            byte[] pcm = short2byte(samples ,readSize);

            if (isULaw) {
                // maxUlaw 16384 halves each sample before companding, so full-scale 16-bit input
                // maps onto roughly the plus or minus 8159 range of the segment table.
                ulawLength = encode(pcm, 0, buf, 0, readSize, 16384);
                if (ulawLength != readSize) {
                    FileLogger.warn(TAG, "read " + pcm.length + " but fetch only " + ulawLength + "!");
                }
                mByteArrayQueue.append(buf, 0, ulawLength);
            } else {
                if (DEBUG) FileLogger.debug(TAG, "add byte queue sized " + pcm.length);
                mByteArrayQueue.append(pcm, 0, pcm.length);
            }

            if(DEBUG) FileLogger.debug(TAG, "audio queued: " + mByteArrayQueue.getLength());

            try {
                // Writes everything queued in one call. The write blocks while the pipe buffer is
                // full until the post thread reads, which paces this loop to the network.
                int offset = mByteArrayQueue.getStart();
                pipeout.write(mByteArrayQueue.getData(), offset, mByteArrayQueue.getLength());
                pipeout.flush();

                if(DEBUG) FileLogger.debug(TAG, "audio write=> " + mByteArrayQueue.getLength()+ " offset="+offset);

            }catch(IOException e) {
                FileLogger.logException(TAG, e);
                // A closed or broken pipe ends the session; clearing isStreaming skips both the
                // closing boundary and the abort below.
                isStreaming = false;
                break;
            }
            // The queue is emptied after each successful write, so every iteration starts from an
            // empty queue.
            mByteArrayQueue.consume(mByteArrayQueue.getLength());
        }

        if(DEBUG) FileLogger.debug(TAG, "audio quitting...");

        // The closing boundary is sent only on a user stop after the body has started; it goes
        // through the pipe, so it follows the part data.
        if(isQuitting && isStreaming) {
            FileLogger.debug(TAG, "closing stream, send delimiter...");
            byte[] last = ("\r\n--" + MULTIPART_SEPERATOR + "--\r\n").getBytes(Charset.forName("UTF-8"));
            try {
                pipeout.write(last, 0, last.length);
                pipeout.flush();
            }catch(IOException ex) {
                FileLogger.logException(TAG, ex);
            }
        }

        // Aborting and closing the pipes unblocks the post thread, whose body copy is still
        // reading pipein, so the join below can finish.
        if(isStreaming) {
            try {
                mHttpPost.abort();
            } catch (final Exception ex) {
                FileLogger.logException(TAG, ex);
            }

            try {
                pipeout.close();
                pipein.close();
            } catch (final Exception ex) {
                FileLogger.logException(TAG, ex);
            }
        }

        // Joined before the final status is read, so the post thread can no longer change
        // mConnectStatus.
        if(mPostThread != null && mPostThread.isAlive()) {
            if(DEBUG) FileLogger.debug(TAG, "join post thread....");
            try {
                mPostThread.join();
            }catch(final Exception ex) {
                FileLogger.logException(TAG, ex);
            }
            if(DEBUG) FileLogger.debug(TAG, "join post thread done.");
        }

        // Closed again for the paths where isStreaming was false; errors are ignored because the
        // pipes may already be closed.
        try {
            pipeout.close();
            pipein.close();
        } catch (final Exception ex) {
        }



        mByteArrayQueue.reset();
        aInput.stop();
        aInput.release();
        mPostThread = null;
        mHttpPost=null;

        // A user stop always reports onAudioDeviceStopped. Otherwise the final status is reported,
        // and a status still UNKNOWN here, as after a failed audio read, is reported as
        // unreachable.
        if(!isQuitting) {
            applyConnectStatus(mConnectStatus);
        }else if(mSenaoAudioEventListener != null) {
            mSenaoAudioEventListener.onAudioDeviceStopped();
        }

        return true;
    }

    /**
     * Builds an HTTP/1.1 client that does not follow redirects and gives up after 15 s to connect
     * or after 15 s without response data. If configuration throws, a default client is returned.
     */
    private HttpClient getHttpClient() {
        try {
            HttpParams httpParameters = new BasicHttpParams();
            HttpProtocolParams.setVersion(httpParameters, HttpVersion.HTTP_1_1);
            HttpProtocolParams.setContentCharset(httpParameters, "UTF-8");

            HttpClientParams.setRedirecting(httpParameters, false);

            // Set the timeout in milliseconds until a connection is established.
            // The default value is zero, that means the timeout is not used.
            HttpConnectionParams.setConnectionTimeout(httpParameters, HTTP_TIMEOUT_CONNECT);

            // Set the default socket timeout (SO_TIMEOUT)
            // in milliseconds which is the timeout for waiting for data.
            HttpConnectionParams.setSoTimeout(httpParameters, HTTP_TIMEOUT_SOCKET);

            DefaultHttpClient httpClient = new DefaultHttpClient();
            httpClient.setParams(httpParameters);

            return httpClient;
        }catch(final Exception ex){
            FileLogger.logException(TAG, ex);
        }

        return new DefaultHttpClient();
    }

    /**
     * Attaches the pipe as the audioOutput part of a multipart body, then creates the thread that
     * will execute the post without starting it. It returns false and clears mHttpPost and
     * mPostThread if either step throws.
     */
    private boolean prepareAudioStream(final String requestUrl, final InputStream inputStream) { //post and get output stream
        mHttpPost = createHttpAudioConnection(requestUrl);
        if(mHttpPost == null) {
            return false;
        }

        if (DEBUG) FileLogger.debug(TAG, "request for audio output stream: " + requestUrl);

        try {
            //setup post body
            MultipartEntity multipartEntity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE,
                    MULTIPART_SEPERATOR, Charset.forName("UTF-8"));

            String fileName = "8k_16bit_10sec.pcm";

            multipartEntity.addPart("audioOutput", new MyInputStreamBody(inputStream, fileName));
            mHttpPost.setEntity(multipartEntity);

            mPostThread = new Thread(new Runnable(){
                @Override
                public void run() {
                    try {
                        HttpClient curClient = getHttpClient();
                        // Reads the whole reply as a string and records its status only if none
                        // was recorded yet, so an earlier BROKEN from an interrupted wait is not
                        // overwritten.
                        ResponseHandler<String> responseHander = new ResponseHandler<String>() {
                            @Override
                            public String handleResponse(HttpResponse response) throws IOException
                                    {
                                        mHttpResponse = response;
                                        HttpEntity entity = response.getEntity();
                                        mHttpResultCode = response.getStatusLine().getStatusCode();
                                        if (DEBUG) FileLogger.debug(TAG, "get response code: " + mHttpResultCode);

                                        StringBuffer audioRespStr = new StringBuffer();
                                        byte[] dataBuf = EntityUtils.toByteArray(entity);
                                        audioRespStr.append(new String(dataBuf, 0, dataBuf.length));
                                        String audioResp = audioRespStr.toString();

                                        ConnectStatus status = getConnectStatus(audioResp);
                                        if(mConnectStatus == ConnectStatus.UNKNOWN) {
                                            mConnectStatus = status;
                                        }

                                        return audioResp;
                                    }
                        };
                        // execute returns only after the body copy ends, so this blocks for the
                        // whole session; the reply is handled afterwards.
                        String audioResp = curClient.execute(mHttpPost, responseHander);
                        if (DEBUG) FileLogger.debug(TAG, "get post result: " + audioResp);
                        ConnectStatus status = getConnectStatus(audioResp);
                        if(mConnectStatus == ConnectStatus.UNKNOWN) {
                            mConnectStatus = status;
                        }
                    }catch(final Exception ex) {
                        FileLogger.logException(TAG, ex);
                        // Any failure, including the abort issued on stop, forces BROKEN; when
                        // stopping, isQuitting makes the audio thread report onAudioDeviceStopped
                        // instead.
                        mConnectStatus = ConnectStatus.BROKEN;
                    }
                }
            });

            return true;
        }catch(final Exception ex) {
            FileLogger.logException(TAG, ex);
            mPostThread = null;
            mHttpPost=null;
        }

        return false;
    }

    /**
     * Builds the post with Basic credentials from the connector's login profile, plus headers that
     * repeat the multipart boundary and part name. Any exception, such as a missing login profile,
     * yields null.
     */
    private HttpPost createHttpAudioConnection(String requestUrl) {
        if (DEBUG) FileLogger.debug(TAG, "try to send audio stream to " + requestUrl);
        try {
            Credentials loginProfile = mConnector.getLoginProfile();
            String userPassStr=loginProfile.username + ":" + loginProfile.password;
            // NO_WRAP keeps the encoded credentials free of line breaks, which would otherwise
            // split the Authorization header.
            String userPassStrBase64= new String(Base64.encode(userPassStr.getBytes(), Base64.NO_WRAP));

            HttpPost httpPost = new HttpPost(requestUrl);
            httpPost.setHeader("Host", requestUrl);
            httpPost.setHeader("User-Agent", "Melberel");
            httpPost.setHeader("Connection", "Keep-Alive");
            httpPost.setHeader("Keep-Alive", "115");

            httpPost.setHeader("Content-Type", "multipart/form-data; boundary=" + MULTIPART_SEPERATOR);
            httpPost.setHeader("Authorization", "Basic " + userPassStrBase64);

            httpPost.setHeader("Content-Disposition", "form-data; name=\"audioOutput\"; filename=\"8k_16bit_10sec.pcm\"");

            return httpPost;
        }catch(final Exception ex) {
            FileLogger.logException(TAG, ex);
        }

        return null;
    }

    /**
     * Converts length little-endian 16-bit samples from from into one u-law byte each in to,
     * scaling by maxUlaw first. It processes the full length and returns the count processed.
     */
    private static int encode(byte[] from, int fromOffset, byte[] to, int toOffset, int length, int maxUlaw) {
        if (maxUlaw <= 0) {
            maxUlaw = MAX_ULAW;
        }

        int fromIndex;
        int i;

        // With maxUlaw 16384 the scale is 2^29/2^14 = 32768, so value below becomes sample*32768
        // >> 16, which is half the sample rounded down.
        int scale = (1 << (13 + SCALE_BITS)) / maxUlaw;

        for (i = 0, fromIndex = fromOffset; i < length; fromIndex+=2, ++i) {
            // The low byte is masked to unsigned while the high byte stays signed, so bytes 0xE8,
            // 0x03 give 1000 and bytes 0x18, 0xFC give -1000.
            int value = (int) (((from[fromIndex]&0xFF) + (from[fromIndex + 1]<<8)) * scale) >> SCALE_BITS;
            int b; // u-law code

            // Positive values fall into eight segments of doubling width, each giving 16 codes
            // counted down from the top of the segment. For example, value 500 lies in 479..990,
            // so (990-500)>>5 = 15 and b = 176+15 = 191. Zero gives 255, and anything above 8158
            // clamps to 128.
            if (value >= 0) {
                if(value == 0) {
                    b = 255;
                }else if (value <= 30) {
                    value = 30 - value;
                    b = 240 + (value >> 1);
                } else if (value <= 94) {
                    value = 94 - value;
                    b = 224 + (value >> 2);
                } else if (value <= 222) {
                    value = 222 - value;
                    b = 208 + (value >> 3);
                } else if (value <= 478) {
                    value = 478 - value;
                    b = 192 + (value >> 4);
                } else if (value <= 990) {
                    value = 990 - value;
                    b = 176 + (value >> 5);
                } else if (value <= 2014) {
                    value = 2014 - value;
                    b = 160 + (value >> 6);
                } else if (value <= 4062) {
                    value = 4062 - value;
                    b = 144 + (value >> 7);
                } else if (value <= 8158) {
                    value = 8158 - value;
                    b = 128 + (value >> 8);
                } else {
                    b = 128;
                }
            } else {
                if (-1 <= value) {
                    b = 127;
                } else if (-31 <= value) {
                    value += 31;
                    b = 112 + (value >> 1);
                } else if (-95 <= value) {
                    value += 95;
                    b = 96 + (value >> 2);
                } else if (-223 <= value) {
                    value += 223;
                    b = 80 + (value >> 3);
                } else if (-479 <= value) {
                    value += 479;
                    b = 64 + (value >> 4);
                } else if (-991 <= value) {
                    value += 991;
                    b = 48 + (value >> 5);
                } else if (-2015 <= value) {
                    value += 2015;
                    b = 32 + (value >> 6);
                } else if (-4063 <= value) {
                    value += 4063;
                    b = 16 + (value >> 7);
                } else if (-8159 <= value) {
                    value += 8159;
                    b = (value >> 8);
                } else {
                    b = 0;
                }
            }

            to[toOffset++] = (byte) (b & 0xFF);
        }
        return i;
    }

    /**
     * Reduces a reply body to a status: null or empty is BROKEN, text containing occupied is BUSY,
     * text containing audio out disabled is DISABLED (checked case-insensitively), and any other
     * text stays UNKNOWN, which lets streaming continue.
     */
    private ConnectStatus getConnectStatus(String httpResp) {
        if(httpResp == null || httpResp.isEmpty()) {
            return ConnectStatus.BROKEN;
        }

        ConnectStatus status=ConnectStatus.UNKNOWN;
        if(httpResp != null) {
            httpResp = httpResp.toLowerCase();
            if(httpResp.contains("occupied")) {
                status = ConnectStatus.BUSY;
            }else if(httpResp.contains("audio out disabled")) {
                status = ConnectStatus.DISABLED;
            }
        }

        return status;
    }

    /**
     * Debug label for a status; every current constant returns its own name, so the trailing empty
     * return is not reached for them.
     */
    private String getConnectStatusString(ConnectStatus status)
    {
        switch(status)
        {
            case UNKNOWN:
                return "UNKNOWN";
            case BUSY:
                return "BUSY";
            case BROKEN:
                return "BROKEN";
            case OK:
                return "OK";
            case DISABLED:
                return "DISABLED";

        }

        return "";
    }
    /**
     * Writes each of the first len samples as low byte then high byte and zeroes each copied
     * sample in the source array.
     */
    private byte[] short2byte(short[] sData, int len) {
        byte[] bData = new byte[len*2];
        for (int i = 0; i < len; i++) {
            bData[i*2] = (byte)(sData[i]&0x00FF);
            bData[i*2+1] = (byte)(sData[i]>>8);
            sData[i] = 0;
        }
        return bData;

    }

    /**
     * UNKNOWN means no verdict yet; the audio loop stops as soon as the status becomes any other
     * value.
     */
    private enum ConnectStatus {
        UNKNOWN,
        BUSY,
        DISABLED,
        OK,
        BROKEN;
    }
}
