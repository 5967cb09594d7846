/*
 * Speaks NAT-PMP to the one gateway named by the settings, over a single UDP socket connected to
 * it at construction. Each public call builds a fixed-layout request and passes it to request().
 * request() sends it again with a growing timeout until an answer with the expected opcode
 * arrives. map() serves both adding and removing a TCP mapping. After close() no call can succeed.
 */
package com.elrador.localgateway;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;

/**
 * NAT Port Mapping Protocol (RFC 6886) client talking to the configured gateway address (see
 * LocalGateway) over UDP.
 */
public class NatPmpGatewayInterface implements LocalGateway {

    private static final int OP_EXTERNAL_ADDRESS = 0;
    private static final int OP_MAP_TCP = 2;

    /**
     * Waits for an answer, doubling after each unanswered request (RFC 6886 starts at 250 ms).
     */
    private static final int FIRST_TIMEOUT = 250;
    /**
     * With four tries the waits are 250, 500, 1000 and 2000 ms, so an unanswered request fails
     * after about 3.75 seconds.
     */
    private static final int TRIES = 4;

    private final DatagramSocket socket;

    public NatPmpGatewayInterface() throws IOException {
        InetAddress gateway = LocalGateway.getGatewayAddress();
        socket = new DatagramSocket();
        socket.connect(gateway, Integer.getInteger(NATPMP_PORT_PROPERTY, 5351));
    }

    /**
     * Synchronized because every call shares one socket, and two requests at once could each read
     * the other's answer. A matching answer with a non-zero result code in bytes 2 and 3 becomes
     * an IOException rather than a result.
     */
    private synchronized byte[] request(byte[] request, int op, int answerLength) throws IOException {
        int timeout = FIRST_TIMEOUT;
        for (int i = 0; i < TRIES; i++, timeout *= 2) {
            socket.send(new DatagramPacket(request, request.length));
            socket.setSoTimeout(timeout);
            long end = System.currentTimeMillis() + timeout;
            while (true) {
                byte[] answer = new byte[16];
                DatagramPacket packet = new DatagramPacket(answer, answer.length);
                try {
                    socket.receive(packet);
                } catch (SocketTimeoutException e) {
                    break;
                }
                // Skips stray answers (another op, or too short).
                if (packet.getLength() >= answerLength && answer[0] == 0 && (answer[1] & 0xff) == 128 + op) {
                    int result = getShort(answer, 2);
                    if (result != 0) {
                        throw new IOException("NAT-PMP gateway answered result code " + result);
                    }
                    return answer;
                }
                // A stray packet does not restart the wait: the socket timeout is cut to what is
                // left of this try, so the second try still ends 500 ms after its send.
                int left = (int) (end - System.currentTimeMillis());
                if (left <= 0) {
                    break;
                }
                socket.setSoTimeout(left);
            }
        }
        throw new IOException("no NAT-PMP answer from " + socket.getInetAddress());
    }

    private static int getShort(byte[] b, int offset) {
        return ((b[offset] & 0xff) << 8) | (b[offset + 1] & 0xff);
    }

    private static void putShort(byte[] b, int offset, int value) {
        b[offset] = (byte) (value >> 8);
        b[offset + 1] = (byte) value;
    }

    public String getPublicAddress() throws IOException {
        byte[] answer = request(new byte[] { 0, OP_EXTERNAL_ADDRESS }, OP_EXTERNAL_ADDRESS, 12);
        // Bytes 8 to 11 of the answer hold the external IPv4 address, printed as unsigned dotted
        // decimal.
        return (answer[8] & 0xff) + "." + (answer[9] & 0xff) + "." + (answer[10] & 0xff) + "." + (answer[11] & 0xff);
    }

    public String getLocalAddress() {
        // The connected socket's local address is the one the system picked for reaching the
        // gateway.
        return socket.getLocalAddress().getHostAddress();
    }

    private int map(int localPort, int externalPort, int lifetime) throws IOException {
        byte[] request = new byte[12];
        request[1] = OP_MAP_TCP;
        putShort(request, 4, localPort);
        putShort(request, 6, externalPort);
        // The lifetime goes out as a 32-bit big-endian number in bytes 8 to 11. Bytes 10 and 11 of
        // the answer carry the external port the gateway granted, which may differ from the one
        // asked for.
        putShort(request, 8, lifetime >>> 16);
        putShort(request, 10, lifetime);
        byte[] answer = request(request, OP_MAP_TCP, 16);
        return getShort(answer, 10);
    }

    public int addPortMapping(int localPort, int wantedExternalPort, int leaseDuration) throws IOException {
        return map(localPort, wantedExternalPort, leaseDuration);
    }

    public void removePortMapping(int localPort, int externalPort) throws IOException {
        // External port 0 with lifetime 0 asks the gateway to drop this local port's mapping, so
        // the externalPort argument is never sent.
        map(localPort, 0, 0);
    }

    public void close() {
        socket.close();
    }
}
