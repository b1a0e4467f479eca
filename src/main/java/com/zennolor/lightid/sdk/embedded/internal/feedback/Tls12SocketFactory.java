/*
 * An SSLSocketFactory that hands every socket creation to the default TLS context's factory, then
 * restricts each resulting SSLSocket to TLSv1.1 and TLSv1.2. HttpRequest installs it on HTTPS
 * connections below SDK level 21. Cipher suite queries pass straight through to the delegate
 * unchanged.
 */
package com.zennolor.lightid.sdk.embedded.internal.feedback;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

public class Tls12SocketFactory extends javax.net.ssl.SSLSocketFactory {
   private SSLSocketFactory delegate;

   public Tls12SocketFactory() throws KeyManagementException, NoSuchAlgorithmException {
      SSLContext sc = SSLContext.getInstance("TLS");
      // Null arguments select the default key managers, trust managers and source of randomness.
      sc.init(null, null, null);
      this.delegate = sc.getSocketFactory();
   }

   /**
    * Null or non-SSL sockets are returned untouched. For SSL sockets the enabled list becomes
    * exactly these two protocols, so TLSv1.0 and older are turned off.
    */
   private Socket enableTls(Socket socket) {
      if (socket != null && socket instanceof SSLSocket) {
            ((SSLSocket) socket).setEnabledProtocols(new String[]{"TLSv1.1", "TLSv1.2"});
      }
      return socket;
   }

   @Override
   public String[] getDefaultCipherSuites() {
      return this.delegate.getDefaultCipherSuites();
   }

   @Override
   public String[] getSupportedCipherSuites() {
      return this.delegate.getSupportedCipherSuites();
   }

   @Override
   public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException {
      return enableTls(this.delegate.createSocket(s, host, port, autoClose));
   }

   @Override
   public Socket createSocket(String host, int port) throws IOException {
      return enableTls(this.delegate.createSocket(host, port));
   }

   @Override
   public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
      return enableTls(this.delegate.createSocket(host, port, localHost, localPort));
   }

   @Override
   public Socket createSocket(InetAddress host, int port) throws IOException {
      return enableTls(this.delegate.createSocket(host, port));
   }

   @Override
   public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
      return enableTls(this.delegate.createSocket(address, port, localAddress, localPort));
   }
}
