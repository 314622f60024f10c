/*
 * Exchanges encrypted command telegrams between kiosk devices over UDP, and moves files between
 * them with a UDP handshake followed by a TCP stream. Each telegram is a six-digit total length, a
 * four-character command and the message, which is encrypted with AES-CBC under a key derived from
 * the shared connection password and then Base64 encoded; composeTelegram and parseTelegram build
 * and check that frame through encode and decode. sendBroadcast finds a listener with SYNC,
 * expects ACKN, then sends the real command to whoever answered, while listenBroadcast runs the
 * answering side on one background thread kept in static fields. sendFile and receiveFile must run
 * as a pair on two devices with the same port. Results and progress reach the Callback from worker
 * threads, and settings are read from Common.getPreferences().
 */
package com.fenletec.smartkiosk.lib;

import android.content.Context;
import android.util.Base64;
import android.util.Log;

import com.fenletec.smartkiosk.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;

// 전문 길이(6) + 전문종류(4) + 전문내용
public class RemoteHandler {

    /**
     * Receive timeout in milliseconds for each reply sendBroadcast waits for; it applies to both
     * the ACKN and the final reply of an attempt.
     */
    private static final int SOCKET_TIMEOUT = 1000;
    /**
     * Size of every datagram and stream buffer; a datagram longer than this is cut short, so its
     * declared length no longer matches and parseTelegram rejects it.
     */
    public static final int DEFAULT_BUFFER_SIZE = 10000;
    // Shared PBE salt and CBC IV (16 bytes); set to the value used by all devices.
    public static final byte[] IV_BYTES = {0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00};

    /**
     * Both ends derive the key from the password and IV_BYTES with these exact settings, so every
     * device must share them; if they differ, decode fails and parseTelegram returns null.
     */
    private static final String ENCRYPTION_ALGORITHM = "AES/CBC/PKCS5Padding";
    private static final String PBE_ALGORITHM = "PBEwithSHA256and128BITAES-CBC-BC";
    private static final int PBEKEY_ITERATIONS = 1000;

    /**
     * A decoded frame: command is the four-character code with padding trimmed, and message is the
     * decrypted text; the no-argument form holds empty strings.
     */
    public static class Telegram {
        public String command;
        public String message;
        public Telegram() {
            this("", "");
        }
        public Telegram(String command, String message) {
            this.command = command;
            this.message = message;
        }
    }

    /**
     * onReceive gets a parsed telegram or an error; its returned string becomes the reply body for
     * SALE and CALL in listenBroadcast, and an extra progress message after file transfers. Both
     * methods are called on worker threads.
     */
    public interface Callback {
        String onReceive(Telegram telegram, boolean error, String error_msg);
        void onProgress(boolean completed, int percent, String message);
    }

    /**
     * Shared by the listener thread, listenBroadcast and closeBroadcast; closing it from another
     * thread makes the blocking receive throw, which ends the listener loop.
     */
    private static DatagramSocket listenSocket = null;
    private static Thread listenThread = null;

    /**
     * Skips the network and reports success with a null telegram when the command is SALE and
     * sending order information is off, or when this device is set as master. Otherwise it works
     * on a new thread and reports exactly one onReceive.
     */
    public static void sendBroadcast(final Context context, final int port, final String command, final String message,
                                     final Callback callback) {
        if (("SALE".equals(command) && !Common.getPreferences().getBoolean("send_order_information", false)) ||
                Common.getPreferences().getBoolean("master_device", false)) {
            if(callback != null) callback.onReceive(null, false, "");
        } else {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    String error_msg = "";
                    // Up to three attempts, each with a fresh socket; only a timeout or an
                    // exception leads to another try, and any reply, even an unreadable one, ends
                    // the loop.
                    for (int n = 0; n < 3; n++) {
                        DatagramSocket socket = null;
                        try {
                            socket = new DatagramSocket();
                            String password = Common.getPreferences().getString("connection_password", "");
                            // The SYNC body carries this device's name; the listener answers ACKN
                            // without reading it.
                            byte[] buffer = composeTelegram("SYNC", Common.getPreferences().getString("device_name", ""), password);
                            socket.send(new DatagramPacket(buffer, buffer.length, InetAddress.getByName(Common.getPreferences().getString("broadcast_address", "255.255.255.255")), port));
                            // Set after the send but before the first receive, so it covers both
                            // receives below.
                            socket.setSoTimeout(SOCKET_TIMEOUT);
                            DatagramPacket packet = new DatagramPacket(new byte[DEFAULT_BUFFER_SIZE], DEFAULT_BUFFER_SIZE);
                            socket.receive(packet);
                            String data = new String(packet.getData(), 0, packet.getLength());
                            Telegram telegram = parseTelegram(data, password);
                            // A reply that fails to parse is reported with the unreadable-answer
                            // text; a parsed reply other than ACKN passes its own message as the
                            // error text.
                            if(telegram != null && "ACKN".equals(telegram.command)) {
                                // For SYNC the handshake is the whole exchange, so the ACKN
                                // message is prefixed with the answering host's address and port.
                                if("SYNC".equals(command)) telegram.message = String.format("Master Device: %s:%d %s", packet.getAddress(), packet.getPort(), telegram.message);
                                else {
                                    // The real command goes straight to the host that answered, on
                                    // the same port, and its reply replaces the ACKN telegram; if
                                    // that reply cannot be parsed the callback still gets error
                                    // false with a null telegram.
                                    buffer = composeTelegram(command, message, password);
                                    socket.send(new DatagramPacket(buffer, buffer.length, packet.getAddress(), port));
                                    // The first receive shrank the packet length to the ACKN size;
                                    // resetting it keeps a longer second reply from being
                                    // truncated.
                                    packet.setLength(DEFAULT_BUFFER_SIZE);
                                    socket.receive(packet);
                                    data = new String(packet.getData(), 0, packet.getLength());
                                    telegram = parseTelegram(data, password);
                                }
                                if(callback != null) callback.onReceive(telegram, false, "");
                                return;
                            } else{
                                if(callback != null) callback.onReceive(null, true, telegram != null ? telegram.message : context.getString(R.string.error_unreadable_answer));
                                return;
                            }
                        }catch(SocketTimeoutException e) {
                            error_msg = context.getString(R.string.error_connection_timeout);
                        }catch(Exception e){
                            error_msg = e.toString();
                        } finally {
                            // Runs on every path, including the returns above, so each attempt
                            // releases its socket.
                            if(socket != null) socket.close();
                        }
                    }
                    // Reached only after all three attempts failed; only the last attempt's error
                    // is reported.
                    if(callback != null) callback.onReceive(null, true, error_msg);
                }
            }).start();
        }
    }

    /**
     * Closing the current socket makes the old thread's receive throw so it ends; the new thread
     * joins it before binding the same port.
     */
    public static void listenBroadcast(final Context context, final int port, final Callback callback) {
        if(listenSocket != null) listenSocket.close();
        final Thread previous = listenThread;
        listenThread = new Thread(new Runnable() {
            @Override
            public void run() {
                // A closed socket keeps its port until its thread has left receive, and that thread
                // then closes listenSocket: the new one is opened only after it has ended.
                try {
                    if(previous != null) previous.join();
                } catch (InterruptedException e) {
                    // Interrupted while waiting for the old listener, the new thread ends without
                    // listening.
                    return;
                }
                listenSocket = null;
                // Read once when the thread starts, so a changed password takes effect only when
                // the listener is restarted.
                String password = Common.getPreferences().getString("connection_password", "");
                try {
                    listenSocket = new DatagramSocket(port);

                    byte[] buffer = new byte[DEFAULT_BUFFER_SIZE];
                    // The interrupt flag is checked only between datagrams; a blocked receive ends
                    // only when the socket is closed.
                    while (!Thread.currentThread().isInterrupted()) {
                        DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                        listenSocket.receive(packet);
                        try {
                            // The buffer is reused for every packet, so its content is copied into
                            // a String before the next receive overwrites it.
                            String data = new String(buffer, 0, packet.getLength());
                            // An unreadable packet gives null here, and reading its command
                            // throws, which the catch below logs, so such packets get no reply.
                            Telegram telegram = parseTelegram(data, password);
                            // Default reply is RETN with an empty body, used for unknown commands
                            // and for SALE or CALL when there is no callback.
                            String command = "RETN";
                            String result = "";
                            if ("SYNC".equals(telegram.command)) {
                                command = "ACKN";
                            } else if ("ECHO".equals(telegram.command)) {
                                command = telegram.command;
                                result = telegram.message;
                            } else if(("SALE".equals(telegram.command) || "CALL".equals(telegram.command)) && callback != null) {
                                // The callback's return string becomes the reply body; CALL plays
                                // the doorbell sound and SALE the success sound. A null return
                                // makes encode throw, so no reply is sent.
                                result = callback.onReceive(telegram, false, "");
                                if("CALL".equals(telegram.command)) SoundPlayer.play(context, R.raw.sound_dingdong);
                                else SoundPlayer.play(context, R.raw.sound_success);
                            }

                            byte[] response = composeTelegram(command, result, password);
                            // Replies to the sender's own address and port, which is where the
                            // socket in sendBroadcast waits.
                            listenSocket.send(new DatagramPacket(response, response.length, packet.getAddress(), packet.getPort()));

                        } catch (Exception e) {
                            // A bad packet is only logged; the loop goes on with the next
                            // datagram.
                            Log.d("#####", "Parsing error  " + e.toString());
                        }
                    }
                } catch (IOException e) {
                    // Reached when the socket is closed or fails to bind; the thread ends and the
                    // shared field is cleared.
                    if(listenSocket != null) {
                        listenSocket.close();
                        listenSocket = null;
                    } else listenSocket = null;
                } finally {
                    if(listenSocket != null){
                        listenSocket.close();
                        listenSocket = null;
                    } else listenSocket = null;
                }
            }
        });
        listenThread.start();
    }

    /**
     * Stops the listener by closing its socket; listenThread is kept so the next listenBroadcast
     * still waits for that thread to finish.
     */
    public static void closeBroadcast() {
        if(listenSocket != null) listenSocket.close();
        listenSocket = null;
    }

    /**
     * Sender half of the transfer: broadcasts a request, sends the size to whoever answers, then
     * streams the file over TCP to that address. A missing file is reported as completed at 0
     * percent without starting a thread.
     */
    public static void sendFile(final Context context, final int port, final File file, final Callback callback) {
        if (!file.exists()) {
            progress(true, 0, "File not exist.", callback);
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                Socket socket = null;
                DatagramSocket datagramSocket = null;
                FileInputStream fis = null;
                int percent = 0;
                final long fileSize = file.length();
                byte[] buffer = new byte[DEFAULT_BUFFER_SIZE];

                try {
                    datagramSocket = new DatagramSocket();
                    // The receiver must already be waiting in receiveFile; only the answer's
                    // source address is used, not its content, and it must arrive within two
                    // seconds.
                    byte[] data = "transfer".getBytes();
                    datagramSocket.send(new DatagramPacket(data, data.length, InetAddress.getByName(Common.getPreferences().getString("broadcast_address", "255.255.255.255")), port));
                    datagramSocket.setSoTimeout(2000);
                    DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                    datagramSocket.receive(packet);
                    InetAddress receiverAddress = packet.getAddress();
                    // The size goes as decimal text to the receiver's port, where receiveFile
                    // reads it with Long.parseLong.
                    data = String.valueOf(fileSize).getBytes();
                    datagramSocket.send(new DatagramPacket(data, data.length, receiverAddress, port));
                    datagramSocket.close();

                    // The receiver opened its ServerSocket before answering, so this connection
                    // can be made straight after the size is sent.
                    socket = new Socket(receiverAddress, port);
                    if (socket.isConnected()) {
                        double startTime = System.currentTimeMillis();
                        fis = new FileInputStream(file);
                        OutputStream os = socket.getOutputStream();
                        int length = 0;
                        long pos = 0;
                        while ((length = fis.read(buffer)) > 0) {
                            os.write(buffer, 0, length);
                            pos += length;
                            // Reports only when the percentage rises by more than nine points: a
                            // 100000-byte file read in 10000-byte blocks reports 10 at 10000 bytes
                            // (0+9<10), then 20, 30 and so on. An empty file never enters the
                            // loop, so it never divides by zero.
                            if (percent + 9 < (100 * pos / fileSize)) {
                                percent = (int) (100 * pos / fileSize);
                                progress(false, percent, String.format("In Progress: %d / %d Bytes.", pos, fileSize), callback);
                            }
                        }
                        fis.close();
                        os.close();
                        double endTime = System.currentTimeMillis();
                        double totalTime = (endTime - startTime) / 1000;
                        double speed = pos / 1000.0 / totalTime;
                        progress(false, 100, String.format("Time: %.3f seconds. Average transfer speed: %.3f KB/s", totalTime, speed), callback);
                        // Completion is reported before the callback runs; a non-empty string
                        // returned by the callback is then shown as a further progress message.
                        progress(true, 100, "File transfer completed.", callback);
                        if (callback != null) {
                            String error_msg = callback.onReceive(new Telegram("SEND", file.getName()), false, "");
                            if(error_msg != null && error_msg.length() > 0) progress(false, 100, error_msg, callback);
                        }
                    } else {
                        progress(true, 0, "Socket Connect Error.", callback);
                    }
                } catch (Exception e) {
                    // Every failure ends here with completed false and the exception message;
                    // completed true is never sent on this path.
                    progress(false, 0, e.getMessage(), callback);
                    e.printStackTrace();
                } finally {
                    try {
                        if (fis != null) fis.close();
                        if (datagramSocket != null) datagramSocket.close();
                        if (socket != null) socket.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }).start();
    }

    /**
     * Receiver half of the transfer: waits for a "transfer" request, answers "ok", reads the size,
     * then accepts one TCP connection from the requesting address and writes its stream to the
     * file.
     */
    public static void receiveFile(final Context context, final int port, final File file, final Callback callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                ServerSocket serverSocket = null;
                Socket socket = null;
                DatagramSocket datagramSocket = null;
                FileOutputStream fos = null;
                int percent = 0;
                byte[] buffer = new byte[DEFAULT_BUFFER_SIZE];
                long fileSize = 0;

                try {
                    // The datagram socket binds the shared port and waits up to ten seconds for
                    // the request before timing out into the catch.
                    progress(false, 0, "Waitng for 10 seconds.....", callback);
                    datagramSocket = new DatagramSocket(port);
                    datagramSocket.setSoTimeout(10000);
                    DatagramPacket datagramPacket = new DatagramPacket(buffer, DEFAULT_BUFFER_SIZE);
                    datagramSocket.receive(datagramPacket);

                    String request = new String(datagramPacket.getData(), 0, datagramPacket.getLength());
                    // Any other request ends without an answer; the finally block still closes
                    // everything and reports that the server stopped.
                    if(!"transfer".equals(request)){
                        progress(false, 0, "An unknown device has requested a connection.", callback);
                        return;
                    }
                    // Listening before the answer, as the sender connects as soon as it has sent the size.
                    serverSocket = new ServerSocket(port);
                    serverSocket.setSoTimeout(10000);
                    byte[] ok = "ok".getBytes();
                    // Answers the request's source address and port, where the sender's socket
                    // waits for it.
                    datagramSocket.send(new DatagramPacket(ok, ok.length, datagramPacket.getAddress(), datagramPacket.getPort()));

                    progress(false, 0, "This device is listening...", callback);

                    // The size datagram must follow within two seconds of the answer.
                    datagramSocket.setSoTimeout(2000);
                    DatagramPacket sizePacket = new DatagramPacket(buffer, DEFAULT_BUFFER_SIZE);
                    datagramSocket.receive(sizePacket);

                    // Non-numeric text makes parseLong throw, which is reported through the catch.
                    fileSize = Long.parseLong(new String(sizePacket.getData(), 0, sizePacket.getLength()));
                    datagramSocket.close();

                    double startTime = System.currentTimeMillis();

                    //Socket이 accept될때까지 Blocking된다.
                    socket = serverSocket.accept();
                    InetSocketAddress isa = (InetSocketAddress)socket.getRemoteSocketAddress();
                    // Only the device that asked for the transfer may send the file.
                    if(!isa.getAddress().equals(datagramPacket.getAddress())) {
                        progress(false, 0, "An unknown device has requested a connection.", callback);
                        return;
                    }
                    progress(false, 0, "The remote device is connected. (" + isa.getAddress().getHostAddress() + ":" + isa.getPort() + ")", callback);
                    fos = new FileOutputStream(file);
                    InputStream is = socket.getInputStream();
                    long pos = 0;
                    // Reads until the sender closes its stream; end of stream is the only normal
                    // exit and is where completion is reported.
                    while (true) {
                        int length = is.read(buffer);
                        if (length == -1) {
                            is.close();
                            fos.close();
                            double endTime = System.currentTimeMillis();
                            double totalTime = (endTime - startTime) / 1000;
                            double speed = pos / totalTime / 1000;
                            progress(false, 100, String.format("Time: %.3f seconds. Average transfer speed: %.3f KB/s", totalTime, speed), callback);
                            progress(false, 100, "File receive completed.", callback);
                            if (callback != null) {
                                String error_msg = callback.onReceive(new Telegram("RECV", file.getName()), false, "");
                                if(error_msg != null && error_msg.length() > 0) progress(false, 100, error_msg, callback);
                            }
                            break;
                        }
                        fos.write(buffer, 0, length);
                        pos += length;
                        // Same rule as in sendFile: a report each time the percentage has risen by
                        // more than nine points.
                        if (percent + 9 < (100 * pos / fileSize)) {
                            percent = (int) (100 * pos / fileSize);
                            progress(false, percent, String.format("In Progress: %d / %d Bytes.", pos, fileSize), callback);
                        }
                    }
                }
                catch (Exception e) {
                    progress(false, 0, e.getMessage(), callback);
                    e.printStackTrace();
                } finally {
                    try {
                        if (fos != null) fos.close();
                        if (datagramSocket != null) datagramSocket.close();
                        if (serverSocket != null) serverSocket.close();
                        if (socket != null) socket.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    // Sent on every path, including failures and rejected requests, so completed
                    // true here means only that the receiver has stopped.
                    progress(true, 100, "Stoped Server.", callback);
                }
            }
        }).start();
    }

    /**
     * Derives the key from the password with IV_BYTES as salt and PBEKEY_ITERATIONS rounds,
     * encrypts the UTF-8 bytes and Base64-encodes them with DEFAULT flags, which add line breaks.
     * Any failure becomes an IllegalStateException.
     */
    private static String encode(String plain_text, String password) { // 암호화
        byte[] ciphered = null;
        try {
            PBEKeySpec pbeKeySpec = new PBEKeySpec(password.toCharArray(), IV_BYTES, PBEKEY_ITERATIONS);
            SecretKeyFactory factory = SecretKeyFactory.getInstance(PBE_ALGORITHM);
            SecretKey key = factory.generateSecret(pbeKeySpec);
            IvParameterSpec ivParameterSpec = new IvParameterSpec(IV_BYTES);
            Cipher cipher = Cipher.getInstance(ENCRYPTION_ALGORITHM);
            cipher.init(Cipher.ENCRYPT_MODE, key, ivParameterSpec);
            ciphered = cipher.doFinal(plain_text.getBytes("UTF-8"));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        return Base64.encodeToString(ciphered, Base64.DEFAULT);
    }

    /**
     * Mirror of encode; any failure, such as a wrong password causing a padding error, gives null
     * instead of an exception.
     */
    private static String decode(String encoded_data, String password) { // 복호화
        String plainText = null;
        try {
            PBEKeySpec pbeKeySpec = new PBEKeySpec(password.toCharArray(), IV_BYTES, PBEKEY_ITERATIONS);
            SecretKeyFactory factory = SecretKeyFactory.getInstance(PBE_ALGORITHM);
            SecretKey key = factory.generateSecret(pbeKeySpec);
            IvParameterSpec ivParameterSpec = new IvParameterSpec(IV_BYTES);
            Cipher cipher = Cipher.getInstance(ENCRYPTION_ALGORITHM);
            cipher.init(Cipher.DECRYPT_MODE, key, ivParameterSpec);
            byte[] encrypted = Base64.decode(encoded_data,Base64.DEFAULT); // 복호화 시 Base64로 디코드 작업이 필요하다.
            plainText = new String(cipher.doFinal(encrypted),"UTF-8");

        } catch (Exception e) {
            e.printStackTrace();
        }
        return plainText;
    }

    /**
     * The length counts the ten header characters plus the encoded body: a 24-character body gives
     * "000034", a command padded on the left to four characters, then the body. The header digits
     * and the Base64 text are ASCII, so characters equal bytes.
     */
    private static byte[] composeTelegram(String command, String data, String password) {
        data = encode(data, password);
        String msg = String.format("%06d%4s%s", 10 + data.length(), command, data);
        return msg.getBytes();
    }

    /**
     * Returns null when the text is shorter than the header, when the declared length differs from
     * the actual length, when the length is not a number, or when decryption fails.
     */
    private static Telegram parseTelegram(String telegram, String password) {
        if(telegram != null && telegram.length() >= 10) {
            try {
                // Trimming accepts space-padded lengths too, though composeTelegram pads with
                // zeros.
                int len = Integer.parseInt(telegram.substring(0, 6).trim());
                if (telegram.length() != len) return null;
                String command = telegram.substring(6, 10).trim();
                telegram = decode(telegram.substring(10),password);
                if (telegram == null) return null;
                return new Telegram(command, telegram);
            } catch (Exception e) {
                return null;
            }
        }
        return null;
    }

    /**
     * Forwards to onProgress only when a callback was given, so callers may pass null.
     */
    private static void progress(boolean completed, int percent, String message, Callback callback) {
        if(callback != null) callback.onProgress(completed, percent, message);
    }
}
