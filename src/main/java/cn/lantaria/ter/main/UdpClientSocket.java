package cn.lantaria.ter.main;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;

/**
 * UDP client that sends one message to the server as one datagram.
 */
public class UdpClientSocket {
	
	private DatagramSocket socket;
	
	public UdpClientSocket() throws SocketException {
		socket = new DatagramSocket();
	}
	
	public void setSoTimeout(int timeout) throws SocketException {
		socket.setSoTimeout(timeout);
	}
	
	//发送数据，发送后关闭套接字
	public void send(String host, int port, byte[] bytes) throws IOException {
		try {
			socket.send(new DatagramPacket(bytes, bytes.length, InetAddress.getByName(host), port));
		} finally {
			// The socket is closed even when resolving or sending throws, so each instance sends
			// at most once.
			socket.close();
		}
	}
}
