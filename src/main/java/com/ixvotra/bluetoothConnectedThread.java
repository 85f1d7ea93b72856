/*
 * Turns raw byte chunks from a shared queue into 9-byte packets and posts their fields to a
 * Handler. The owner fills the queue and starts the thread. run drains each chunk into
 * ReceivedDataBuffer, drops leading bytes until the front byte looks like a header, then cuts
 * 9-byte packets and hands each to decodePacket. decodePacket splits the fields and tracks sync
 * against the stored device-name suffix. It sends a what-2 message, or a what-8 message with
 * diagnostics when the consistency check flags an error. cancel ends the loop, and write posts a
 * text key to the same Handler.
 */
package com.ixvotra;

import android.bluetooth.BluetoothSocket;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;

public class bluetoothConnectedThread extends Thread {
    private Handler mHandler;
    /**
     * Used only by the receive thread; bytes are appended at the tail and taken from index 0, so
     * it grows whenever chunks arrive faster than 9-byte packets are removed.
     */
    List<Byte> ReceivedDataBuffer = new ArrayList<>();
    private int MIN_BYTES_NUM;
    /**
     * packet_buffer holds the packet being decoded as unsigned values, and packet_buffer_prev
     * keeps the last one for the repeat check. Both are sized MIN_BYTES_NUM, which must be at
     * least 9 because run and decodePacket index nine entries.
     */
    private int[] packet_buffer,packet_buffer_prev;

    /**
     * Chunks in arrival order; run polls them until the queue is empty.
     */
    private final ConcurrentLinkedQueue<byte[]> mLinkedQueue;
    private final int BUFFER_SIZE = 128;
    private final static int BYTE_INVALIDATE_WINDOW_S = 2;

    /**
     * Five rows (window 2 plus 3) of 128 bytes each, forming a history that addToByteBuffer
     * shifts.
     */
    private byte[][] byteBuffer = new byte[(BYTE_INVALIDATE_WINDOW_S+3)][BUFFER_SIZE];

    /**
     * packet_byte_cnt and rest_byte_cnt are only set to zero here, in run's error path and by the
     * watchdog, and are reported in error messages.
     */
    private int packet_byte_cnt = 0;
    private int rest_byte_cnt = 0;
    private long rec_packets_cnt = 0;

    byteReceivedTimeoutThread timeoutThread = null;

    /**
     * Volatile because cancel sets it from another thread while run polls it.
     */
    private volatile boolean enabled = true;
    private boolean byteInvalidateWatchdogEnabled = true;

    private int t_num_of_lost_bytes = 0;

    public bluetoothConnectedThread(BluetoothSocket socket, Handler threadHandler, int min_bytes, String deviceName, ConcurrentLinkedQueue linkedQueue ) {
        mLinkedQueue = linkedQueue;
        // Keep the last 8 characters of the device name for sync matching
        if(deviceName.length()>=8){
            // Field initializers, such as the one for BTDeviceConnected, run before this body, so
            // this assignment stands. A name under 8 characters leaves the field empty, and
            // checkSync can then never clear outOfSync.
            BTDeviceConnected = deviceName.substring(deviceName.length()-8,deviceName.length());
        }
        mHandler = threadHandler;
        MIN_BYTES_NUM = min_bytes;
        packet_buffer = new int[MIN_BYTES_NUM];
        packet_buffer_prev = new int[MIN_BYTES_NUM];
    }

    private int receivedTime = 0;
    private boolean enablePacketConsistencyCheck = false;
    private int g_receivedBytesNum = -1;
    private String g_packetStringPrev = "";
    private String BTDeviceConnected = "";
    /**
     * Starts true; only checkSync clears it, and decodePacket sets it again on a bad header or a
     * time jump.
     */
    private boolean outOfSync = true;

    /**
     * Only the first byte decides: its high hex digit must be 0, 1, 2, 4, 5 or 6 and its low digit
     * 1, 2 or 3. For example, 0x52 passes and 0x37 fails. The other three bytes only lengthen the
     * string, but the list must hold at least four entries.
     */
    private boolean CheckIfValid() {
        //Flow:  If we find 4 bytes which match our header, then we will have found the beginning of a packet
        String id = ""; // Packet - 4 bytes

        for (int index = 0; index<4; index++){
            int id_byte = ReceivedDataBuffer.get(index) & 0xff;
            if(id_byte < 0x10) {
                id += "0" + Integer.toHexString(id_byte);
            }
            else if(id_byte == 0x0) {
                id += "00";
            }
            else
            {
                id += Integer.toHexString(id_byte);
            }
        }
        if ((id.substring(1, 2).equals("2") || id.substring(1, 2).equals("1") || id.substring(1, 2).equals("3"))
                &&(id.substring(0, 1).equals("1") || id.substring(0, 1).equals("5")
                || id.substring(0, 1).equals("0")|| id.substring(0, 1).equals("4")
                || id.substring(0, 1).equals("2") || id.substring(0, 1).equals("6"))){
            return true;
        }
        else{
            return false;
        }


    }

    public void run() {

        while(enabled){
            try {
                g_receivedBytesNum = 0;


                // Drains every chunk queued so far; g_receivedBytesNum ends as this round's byte
                // total, which is later reported in error messages.
                while (mLinkedQueue.peek() != null){
                    byte[] tempBuffer = mLinkedQueue.poll();
                    for(int i = 0;i<tempBuffer.length;i++){
                        ReceivedDataBuffer.add(tempBuffer[i]);
                    }
                    g_receivedBytesNum = g_receivedBytesNum + tempBuffer.length;
                    String receivedBytes = "";
                    for(int i = 0;i<tempBuffer.length;i++) {
                        receivedBytes += " " + getHexValueForByte(tempBuffer[i]);
                    }
                    Log.d("ReceiveDebug", "RECEIVED THE FOLLOWING BYTES: "+" "+receivedBytes);

                }

                // With four or fewer bytes no check runs, since CheckIfValid reads four entries.
                while (ReceivedDataBuffer.size() > 4 && !CheckIfValid()){
                    // Drop bytes until a valid header is at the front
                    ReceivedDataBuffer.remove(0);
                }

                // Takes packets nine bytes at a time from the front, and leftover bytes wait for
                // the next round. Once a valid header is found, later packets are not checked
                // here; decodePacket applies its own header test to each one.
                while (ReceivedDataBuffer.size()>=9){
                    for(int i =0;i<9;i++){
                        packet_buffer[i] = ReceivedDataBuffer.get(0) & 0xff;
                        ReceivedDataBuffer.remove(0);
                    }
                    decodePacket();
                    String receivedBytes = "";
                    for(int i = 0;i<MIN_BYTES_NUM;i++) {
                        receivedBytes += " " + getHexValueForByte(packet_buffer[i]);
                    }
                    Log.d("ReceiveDebug PACKET", "PROCESSED THE FOLLOWING BYTES: "+" "+receivedBytes);
                }
                try {
                    // Pauses 2 ms between rounds of polling the queue.
                    Thread.sleep(2);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
			catch(Exception e){
                // Any failure in a round clears the byte counters, and the loop carries on with
                // the buffer as it stands.
                e.printStackTrace();
                packet_byte_cnt = 0;
                rest_byte_cnt = 0;
            }
        }

        // Stops a live watchdog before the thread ends; the second block below also handles one
        // that is no longer alive.
        if(byteInvalidateWatchdogEnabled) {
            if ((timeoutThread != null) && timeoutThread.isAlive() && !timeoutThread.isInterrupted()) {
                timeoutThread.stopTimer();
                timeoutThread.interrupt();
                timeoutThread = null;
            }
        }
        try {
            if(timeoutThread != null) {
                timeoutThread.stopTimer();
                timeoutThread.interrupt();
                timeoutThread = null;
            }
		}
        catch(Exception e){

        }

        Thread.currentThread().interrupt();
    }

    /**
     * Pads to two digits, so 5 gives "05"; a negative byte passed in as an int gives eight hex
     * digits, for example -1 gives "ffffffff".
     */
    private String getHexValueForByte(int inputByte){
        String temp = Integer.toHexString(inputByte);
        if(temp.length() == 1){
            temp = "0" + temp;
        }
        return temp;
    }

    /**
     * In sync means the first four packet bytes, printed in lowercase hex, equal the 8 stored
     * name characters. The comparison is case-sensitive, so an uppercase name never matches.
     */
    private void checkSync() {
        if (BTDeviceConnected.length()>=8){
            int a = 0;
            int b = a+1;
            int c = a+2;
            int d = a+3;

            // With a packet of at least four entries, a to d are 0 to 3 and these branches are
            // skipped.
            if (d > packet_buffer.length -1){
                d = 3-packet_buffer.length;
                if (c > packet_buffer.length -1){
                    c = 2-packet_buffer.length;
                    if (b > packet_buffer.length-1)
                        b = 1-packet_buffer.length;
                }
            }

            String debugMessage =getHexValueForByte(packet_buffer[a]) +" "+ getHexValueForByte(packet_buffer[b])+" "+getHexValueForByte(packet_buffer[c])+" "+getHexValueForByte(packet_buffer[d]);
            Log.d("ReceiveDebug", "checkSync a: "+String.valueOf(a)+" b: "+String.valueOf(b)+" c: "+ String.valueOf(c) + " d: "+String.valueOf(d)+ " messages for sync "+debugMessage);
            // Example: a name ending in 52a1b2c3 matches a packet starting 0x52 0xa1 0xb2 0xc3.
            if(getHexValueForByte(packet_buffer[a]).equals(BTDeviceConnected.substring(0,2))&&
                    getHexValueForByte(packet_buffer[b]).equals(BTDeviceConnected.substring(2,4)) &&
                    getHexValueForByte(packet_buffer[c]).equals(BTDeviceConnected.substring(4,6)) &&
                    getHexValueForByte(packet_buffer[d]).equals(BTDeviceConnected.substring(6,8))){
                    outOfSync = false;
            }
        }
    }
    /**
     * Moves each row one place toward the end, dropping row 4, and puts the new buffer in row 0.
     */
    private void addToByteBuffer(byte[] buffer) {
        for (int i = (BYTE_INVALIDATE_WINDOW_S+2); i>0; i--){
            byteBuffer[i] = byteBuffer[i-1];
        }
        byteBuffer[0] = buffer;
    }
    /**
     * Time of the previous packet; zero means none yet, so the jump test is skipped.
     */
    private int timerPrev = 0;
    /**
     * outOfSync starts true, so nothing is posted until checkSync sees a packet whose first four
     * bytes match the name.
     */
    private void decodePacket() {

        // Sync is tried before this packet's own header and time tests, so a matching packet is
        // posted in this same call unless those tests set outOfSync back.
        if(outOfSync){
            Log.d("BT TEST", "Out Of Sync Calling Decode Packet...");
            checkSync();
        }
        // Any running watchdog is stopped for every packet decoded.
        if(byteInvalidateWatchdogEnabled) {
            if((timeoutThread != null) && timeoutThread.isAlive() && !timeoutThread.isInterrupted()) {
                timeoutThread.stopTimer();
                timeoutThread.interrupt();
                timeoutThread = null;
            }
        }

        int error_code=0;
        String id = ""; // Packet - 4 bytes
        int time = 0;    // Time ticks - 3 bytes

        int torso_offs; // Torso offset for current preset - 1 byte
        int slot_num;   // Preset slot - 5 bits
        int tcode;      // Transfer code of current sent preset - 3 bits
        int slot_tcode; // Byte contains both slot number and transfer code

        for (int index = 0; index<4; index++){
            int id_byte = packet_buffer[index] & 0xff;
            if(id_byte < 0x10) {
                id += "0" + Integer.toHexString(id_byte);
            }
            else if(id_byte == 0x0) {
                id += "00";
            }
            else
            {
                id += Integer.toHexString(id_byte);
            }
        }

        torso_offs = packet_buffer[4] & 0xff;
        slot_tcode = packet_buffer[5] & 0xff;
        // Example: 0x2B is 00101 011, giving slot 5 and tcode 3.
        slot_num = (slot_tcode & 0xf8) >> 3;
        tcode = slot_tcode & 0x07;

        // Bytes 6 to 8 form a little-endian 24-bit count: 0x10 0x02 0x00 gives 0x0210, which is
        // 528.
        for (int rank = 0, index = 5; index<8; rank+=8, index++){
            time += (packet_buffer[index+1] & 0xff) << rank;
        }

        // Same first-byte header rule as CheckIfValid; a failing header drops sync.
        if ((id.substring(1, 2).equals("2") || id.substring(1, 2).equals("1") || id.substring(1, 2).equals("3"))
                &&(id.substring(0, 1).equals("1") || id.substring(0, 1).equals("5")
                || id.substring(0, 1).equals("0")|| id.substring(0, 1).equals("4")
                || id.substring(0, 1).equals("2") || id.substring(0, 1).equals("6"))){
            //wait for next call
        }
        else{
            outOfSync = true;
        }

        if(timerPrev != 0) {
            // A jump of more than 10000 ticks in either direction is treated as lost sync.
            int diff = Math.abs(time - timerPrev);
            if (diff > (1000*10))
                outOfSync = true;
        }

        timerPrev = time;


        if((!outOfSync))
        {
            // Counts in-sync packets; the watchdog compares this count to detect that no new
            // packets arrived.
            rec_packets_cnt++;
        }

        Bundle b = new Bundle();

        b.putString("packet_id", id);
        b.putInt("packet_torso_offs", torso_offs);
        b.putInt("packet_slot_num", slot_num);
        b.putInt("packet_tcode", tcode);
        b.putInt("packet_time", time);


        // Sets error 1 when time goes back, 2 when it moves forward by more than 1500 ticks, and 6
        // when all nine bytes equal the previous packet. Nothing is checked until a nonzero time
        // has been stored.
        if(enablePacketConsistencyCheck) {
            if (receivedTime != 0) {
                if (receivedTime > time) {
                    error_code = 1;
                }

                if ((time - receivedTime) > 1500) {
                    error_code = 2;
                }

                int pkt_index = 0;
                for (; pkt_index < 9; pkt_index++) {
                    if ((packet_buffer_prev[pkt_index] & 0xff) != (packet_buffer[pkt_index] & 0xff))
                        break;
                }
                if (9 == pkt_index)
                    error_code = 6;
            }
            receivedTime = time;
        }

        Message msg;
        // what 8 carries the diagnostics, while what 2 carries only the fields.
        if(error_code > 0)
        {
            String packet_string_hex = "";
            String packet_string_bin = "";
            g_packetStringPrev = "";
            // Builds the hex and binary dumps; g_packetStringPrev is rebuilt from the current
            // bytes, so it ends equal to packet_string_hex.
            for(int pkt_index = 0; pkt_index < 9; pkt_index++) {
                int int_byte = packet_buffer[pkt_index] & 0xff;
                if(int_byte < 0x10) {
                    packet_string_hex += "0" + Integer.toHexString(int_byte);
                }
                else if(int_byte == 0x0) {
                    packet_string_hex += "00";
                }
                else
                {
                    packet_string_hex += Integer.toHexString(int_byte);
                }

                int_byte = packet_buffer[pkt_index] & 0xff;
                if(int_byte < 0x10) {
                    g_packetStringPrev += "0" + Integer.toHexString(int_byte);
                }
                else if( int_byte== 0x0) {
                    g_packetStringPrev += "00";
                }
                else
                {
                    g_packetStringPrev += Integer.toHexString(int_byte);
                }

                String bin_str = Integer.toBinaryString(int_byte);
                // Left-pads to eight bits, so 5 becomes 00000101.
                if(bin_str.length() < 8) {
                    int pad = 8 - bin_str.length();
                    for (int j = 0; j < pad; j++) {
                        bin_str = "0" + bin_str;
                    }
                }
                packet_string_bin += bin_str;
            }
            b.putInt("error_code", error_code);
            b.putString("packet_string_hex", packet_string_hex);
            b.putString("packet_string_prev", g_packetStringPrev);
            b.putString("packet_string_bin", packet_string_bin);
            b.putInt("packet_byte_cnt", packet_byte_cnt);
            b.putInt("rest_byte_cnt", rest_byte_cnt);
            b.putInt("received_bytes_num", g_receivedBytesNum);

            msg = mHandler.obtainMessage(8);
        }
        else {
            msg = mHandler.obtainMessage(2);
        }

        if(enablePacketConsistencyCheck) {
            for (int pkt_index = 0; pkt_index < 9; pkt_index++) {
                packet_buffer_prev[pkt_index] = packet_buffer[pkt_index];
            }
        }

        msg.setData(b);
        // The message is built on every call, but when out of sync or after cancel it is not sent.
        if(enabled && (!outOfSync)) {
            mHandler.sendMessage(msg);
        }
    }

    /* Posts the positive bytes as a text key to the handler */
    public void write(byte[] bytes) {
        String readMessage = "";
        try {
            for( int i=0; i<bytes.length; i++)
            {
                // Bytes that are zero or 0x80 and above read as zero or negative here and are
                // skipped, so only values 1 to 127 become characters.
                int int_byte = bytes[i];
                if(int_byte > 0) {
                    readMessage = readMessage + (char) int_byte;
                }
            }

            Message msg = mHandler.obtainMessage(3);
            Bundle b = new Bundle();
            b.putString("send_key", readMessage);
            msg.setData(b);
            mHandler.sendMessage(msg);
        } catch (Exception e) { e.printStackTrace(); }
    }

    public void enableRx(){};
    public void disableRx(){};

    /* Stops the receive loop */
    public void cancel() {
        // Takes effect after the current round; run then stops the watchdog and returns.
        enabled = false;
    }

    /**
     * A countdown that wakes once a second. When timeout_cnt reaches zero and rec_packets_cnt has
     * not changed since prev_cnt, it clears the outer byte counters. resetTimeout restarts the
     * count with a fresh packet total, and stopTimer ends the loop at the next wake.
     */
    public class byteReceivedTimeoutThread extends Thread {
        private long timeout = 0;
        /**
         * Shadows the outer enabled; stopTimer clears only this one.
         */
        private boolean enabled = true;
        private long timeout_cnt = 0;
        private long prev_cnt = 0;

        public byteReceivedTimeoutThread(long timeout_s, long packets_cnt){
            timeout = timeout_s;
            timeout_cnt = timeout_s;
            prev_cnt = packets_cnt;
        };

        public void run(){
            try {
                while (true) {
                    Thread.sleep(1000);
                    if(!enabled){
                        break;
                    }

                    // After reaching zero the count stays there, so the counters are cleared at
                    // most once per reset.
                    if(timeout_cnt > 0)
                    {
                        timeout_cnt--;
                        if(0 == timeout_cnt) {
                            if (prev_cnt == rec_packets_cnt) {
                                if(enabled){
                                    packet_byte_cnt = 0;
                                    rest_byte_cnt = 0;
                                }
                            }
                        }
                    }
                }
            }
            catch (Exception e) {
            }
            Thread.currentThread().interrupt();
        }

        public void stopTimer(){
            enabled = false;
        }

        public void resetTimeout(long packets_cnt){
            timeout_cnt = timeout;
            prev_cnt = packets_cnt;
        }
    }
}
