/*
 * Runs a TLS server on one port that serves one client at a time and relays the bytes it reads to
 * a bridge thread connected to a local TCP port. run() repeats a cycle: initSslContext loads the
 * PKCS12 key store and the optional trust store and builds the server socket factory.
 * createSslServerSocket then binds the listening socket, and each accepted client is handshaken
 * and paired with a new SslToIpBridgeThread. notifySSL keeps two flags and broadcasts an intent
 * only when their logical AND changes. setSocketRunning(false) stops every loop, and the bridge
 * thread is given this object, so it can reach the public socket and stream fields.
 */
package com.alnolix.pclservice;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.alnolix.pclservice.PclService.PclLog;
import com.alnolix.pclutilities.SslObject;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.util.Enumeration;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLServerSocketFactory;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.X509TrustManager;

class SslServerThread extends Thread
{
	/**
	 * Handshake flag read and written only by notifySSL; CONNECTED sets it and HANDSHAKE_INVALID
	 * clears it.
	 */
	private boolean mSslHandShakeValid = false;
	/**
	 * Load flag owned by notifySSL; TO_CONNECT sets it and INVALID_LOAD clears it, and the
	 * broadcast state is this flag AND the handshake flag.
	 */
	private boolean mSslLoadValid = false;
	/**
	 * Derived only from whether a trust store was supplied, and passed to setNeedClientAuth on
	 * every new server socket.
	 */
	private boolean m_mutualAuthentication;
	public int m_sslPort;
	private int m_tcpPort;
	public Context m_context = null;
	private SslObject m_sslTrustStore;
	private SslObject m_sslKeyStore;
	private SSLServerSocketFactory m_factory;
	/**
	 * Volatile so that a stop set from another thread is seen by all three nested loops in run()
	 * and by the bind retry loop.
	 */
	private volatile Boolean m_socketRunning;
	private static final String TAG = PclService.TAG;
	/**
	 * Streams over the accepted client socket, opened only after a successful handshake and closed
	 * by closeStreams.
	 */
	public DataInputStream m_is;
	public DataOutputStream m_os;
	public SSLServerSocket m_sslServerSocket = null;
	public SSLSocket m_sslSocket = null;

	
	/**
	 * SSL states reported through notifySSL.<br>
	 * An intent is broadcast when the combined state (context loaded and client connected) changes.<br>
	 */
	public enum SslState {
		/**
		 * Changes neither flag in notifySSL, so on its own it never triggers a broadcast.
		 */
		CERT_TO_LOAD,
		/**
		 * Update when the key store or trust store cannot be loaded or a certificate is invalid<br>
		 */
		INVALID_LOAD,
		/**
		 * Update when SslKeyStore Cert is Valid on Load<br>
		 */
		TO_CONNECT,
		/**
		 * Update when TLS Handshake is invalid
		 */
		HANDSHAKE_INVALID,
		/**
		 * Update when a client is connected<br>
		 * ie. when we can start exchanging message<br>
		 */
		CONNECTED;
	}

	
	/**
	 * Only stores settings; the socket factory stays null until initSslContext runs on the thread.
	 */
	public SslServerThread(Context context, SslObject sslKeyStore, int sslPort, int tcpPort, SslObject sslTrustStore)
	{
		m_context = context;
		m_sslKeyStore = sslKeyStore;
		m_sslTrustStore = sslTrustStore;
		if (m_sslTrustStore!=null) {
			PclLog.d(TAG, "Mutual Authentification required");
			m_mutualAuthentication = true;
		}
		else {			
			m_mutualAuthentication = false;
		}
		m_factory = null;
		m_sslPort = sslPort;
		m_tcpPort = tcpPort;
		// Must start true or run() would return immediately.
		m_socketRunning = true;
	}

	/**
	 * Closes in order: streams, then the client socket, then the listening socket. The fields keep
	 * their references, so a later cycle overwrites them.
	 */
	private void clean()
	{
		closeStreams();
		closeSocket();
		try {
			if (m_sslServerSocket != null) {
				PclLog.d(TAG, getClass().getName() + String.format("(%d) CLOSE sslServerSocket", m_sslPort));
				m_sslServerSocket.close();
			}
		}
		catch (IOException e) {
			PclLog.e(TAG, getClass().getName() + String.format("(%d) IOException", m_sslPort) +
					Log.getStackTraceString(e));
		}
	}

	private void closeSocket()
	{
		try {
			if (m_sslSocket != null) {
				PclLog.d(TAG, getClass().getName() + String.format("(%d) CLOSE sslSocket", m_sslPort));
				m_sslSocket.close();
			}
		}
		catch (IOException e) {
			PclLog.e(TAG, getClass().getName() + String.format("(%d) IOException: ", m_sslPort) +
					Log.getStackTraceString(e));
		}
	}

	private void closeStreams()
	{
		try {
			if (m_os != null) {
				PclLog.d(TAG, getClass().getName() + String.format("(%d) CLOSE os", m_sslPort));
				m_os.close();
			}
		}
		catch (IOException e) {
			PclLog.e(TAG, getClass().getName() + String.format("(%d) IOException: ", m_sslPort) +
					Log.getStackTraceString(e));
		}

		try {
			if (m_is != null) {
				PclLog.d(TAG, getClass().getName() + String.format("(%d) CLOSE is", m_sslPort));
				m_is.close();
			}
		}
		catch (IOException e) {
			PclLog.e(TAG, getClass().getName() + String.format("(%d) IOException", m_sslPort) +
					Log.getStackTraceString(e));
		}
	}

	/**
	 * Returns true once bound. A BindException, for example a port still held by an earlier
	 * socket, closes the half-built socket, waits one second and retries for as long as the thread
	 * runs. Any other exception returns false at once.
	 */
	private boolean createSslServerSocket()
	{
		while (m_socketRunning)
		{
			PclLog.d(TAG, getClass().getName() + String.format("(%d) CREATE sslServerSocket", m_sslPort));

			try {
				// Depends on m_factory from initSslContext; if it were still null, the generic
				// catch below would return false.
				m_sslServerSocket = (SSLServerSocket) m_factory.createServerSocket();
				m_sslServerSocket.setEnabledProtocols(new String[]{ "TLSv1", "TLSv1.1", "TLSv1.2" });
				// With mutual authentication, inbound connections only succeed
				// when they are authenticated by a chain of certificates
				m_sslServerSocket.setNeedClientAuth(m_mutualAuthentication);
				m_sslServerSocket.setReuseAddress(true);
				// A one-second accept timeout lets the listening loop recheck m_socketRunning
				// instead of blocking forever.
				m_sslServerSocket.setSoTimeout(1000);
				// Binding comes last because address reuse must be set before bind to have any
				// effect.
				m_sslServerSocket.bind(new InetSocketAddress(m_sslPort));
				return true;
			}
			catch (BindException e) {
				PclLog.e(TAG, getClass().getName() + String.format("(%d) createSslServerSocket BindException: ", m_sslPort) +
						Log.getStackTraceString(e));
				try {
					if (m_sslServerSocket != null) {
						m_sslServerSocket.close();
					}
				}
				catch (IOException ex) {
					PclLog.e(TAG, getClass().getName() + String.format("(%d) IOException: ", m_sslPort) +
							Log.getStackTraceString(ex));
				}
				try {
					// An interrupt from setSocketRunning(false) ends this sleep early, and the
					// while condition then exits the retry loop.
					Thread.sleep(1000);
				}
				catch (final InterruptedException ex) {
					PclLog.i(TAG, ex.getMessage());
				}
			}
			catch (Exception e) {
				PclLog.e(TAG, getClass().getName() + String.format("(%d) createSslServerSocket Exception: ", m_sslPort) +
						Log.getStackTraceString(e));
				return false;
			}
		}
		PclLog.w(TAG, getClass().getName() + String.format("(%d) createSslServerSocket aborted", m_sslPort));
		return false;
	}

	/**
	 * Builds the TLS context in two guarded stages, key store then trust store. Each stage records
	 * its failure in currentEx and rethrows it after closing its stream, so the outer catch logs
	 * it and returns false. Most failure types first notify INVALID_LOAD, but the final generic
	 * catches fail silently.
	 */
	private boolean initSslContext()
	{
		try {
			SSLContext sc = SSLContext.getInstance("TLS");
	
			KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			X509TrustManager[] tm = null;
			Exception currentEx = null;
			KeyStore ks = KeyStore.getInstance("PKCS12");
			
			FileInputStream ksf = null;
			FileInputStream tsf = null;
			try {
				// A file path takes priority; without one, the store is read from the private
				// files of the named package.
				String keyPath = m_sslKeyStore.getPath();
				if (keyPath != null) {
					ksf = new FileInputStream(keyPath);
				} else {
					Context c = m_context.createPackageContext(m_sslKeyStore.getPackage(), Context.MODE_PRIVATE);
					ksf = c.openFileInput(m_sslKeyStore.getName());
				}

				// The same password unlocks both the store and its private keys.
				ks.load(ksf, m_sslKeyStore.getPassword().toCharArray());
				kmf.init(ks, m_sslKeyStore.getPassword().toCharArray());
				
				//check if cert in keystore is valid
				Enumeration<String> enumeration = ks.aliases();
				// The do-while fetches an element before testing, so an empty key store throws
				// NoSuchElementException and reaches the generic catch. Every certificate is
				// checked against the current time, so an expired one raises
				// CertificateExpiredException.
				do{
					String alias = enumeration.nextElement();
					Certificate certificate = ks.getCertificate(alias);
					((X509Certificate) certificate).checkValidity();
			    } while(enumeration.hasMoreElements());
				 
			}
			catch (FileNotFoundException e) {
				currentEx = new Exception(e);
				notifySSL(SslState.INVALID_LOAD);
			}catch (KeyStoreException e) {
				currentEx = new Exception(e);
				notifySSL(SslState.INVALID_LOAD);
			}
			catch (CertificateNotYetValidException e){
				currentEx = new Exception(e);
				notifySSL(SslState.INVALID_LOAD);
			}
			catch (CertificateExpiredException e){
				currentEx = new Exception(e);
				notifySSL(SslState.INVALID_LOAD);
			}
			catch (NullPointerException e) {
				currentEx = new Exception(e);
				notifySSL(SslState.INVALID_LOAD);
			}
			catch (Exception e) {
				currentEx = new Exception(e);
			}
			finally {
				if (ksf != null) {
					try { ksf.close(); } catch (IOException e) { e.printStackTrace(); }
				}
			}

			
			// Rethrown here so the trust store is never read after a key store failure.
			if (currentEx != null) throw currentEx;
	
			try {
				if (m_sslTrustStore != null) {
					String trustPath = m_sslTrustStore.getPath();
					if (trustPath != null) {
						tsf = new FileInputStream(trustPath);
					} else {
						Context c = m_context.createPackageContext(m_sslTrustStore.getPackage(), Context.MODE_PRIVATE);
						tsf = c.openFileInput(m_sslTrustStore.getName());
					}
	
					// The stream is closed in the finally block as soon as this returns, so
					// PCLTrustManager must take what it needs from it during construction.
					tm = new X509TrustManager[] { new PCLTrustManager(tsf) };
				}
			}
			catch (FileNotFoundException e) {
				notifySSL(SslState.INVALID_LOAD);
				currentEx = new Exception(e);
			}
			catch (KeyStoreException e) {
				notifySSL(SslState.INVALID_LOAD);
				currentEx = new Exception(e);
			}
			catch (CertificateNotYetValidException e){
				notifySSL(SslState.INVALID_LOAD);
				currentEx = new Exception(e);
			}
			catch (CertificateExpiredException e){
				notifySSL(SslState.INVALID_LOAD);
				currentEx = new Exception(e);
			}
			catch (NullPointerException e) {
				notifySSL(SslState.INVALID_LOAD);
				currentEx = new Exception(e);
			}
			catch (NoSuchAlgorithmException e) {
				notifySSL(SslState.INVALID_LOAD);
				currentEx = new Exception(e);
			}
			catch (Exception e) {
				currentEx = new Exception(e);
			}
			finally {
				if (tsf != null) {
					try { tsf.close(); } catch (IOException e) { e.printStackTrace(); }
				}
			}
			
			if (currentEx != null) throw currentEx;
	
			// Without a trust store, null uses the system default trust managers
			sc.init(kmf.getKeyManagers(), tm, new SecureRandom());
			m_factory = sc.getServerSocketFactory();
	        
			// Marks the load flag valid; a broadcast follows only if a client handshake is already
			// recorded as valid.
			notifySSL(SslState.TO_CONNECT);
			return true;
		}
		catch (Exception e) {
			PclLog.w(TAG, getClass().getName() + String.format("(%d) initSslContext Exception: ", m_sslPort) +
					Log.getStackTraceString(e));
			return false;
		}
	}
	
	public Boolean getSocketRunning() {
		return m_socketRunning;
	}
	
	/**
	 * Broadcasts only on a change of the combined state. Example: with load true and handshake
	 * false, CONNECTED makes the AND true where it was false, so SSL_STATE=true is sent. A later
	 * HANDSHAKE_INVALID sends false, while a repeated TO_CONNECT changes nothing and sends
	 * nothing.
	 */
	public void notifySSL( SslState sslState) {
		PclLog.w(TAG, getClass().getName() + String.format("(%d) notifySSL %s", m_sslPort, sslState.toString()));
		Intent intent = new Intent(); 
		intent.setAction("com.alnolix.pclservice.intent.action.SSL_NOTIFY");
		// Starts from the stored flags so each state only alters the flag it concerns.
		boolean toConnect = mSslLoadValid;
		boolean connect = mSslHandShakeValid;
		switch (sslState) {
		case CERT_TO_LOAD:
			break;
		case INVALID_LOAD:
			toConnect = false;
			break;
		case TO_CONNECT:
			toConnect = true;
			break;
		case CONNECTED:
			connect = true;
			break;
		case HANDSHAKE_INVALID:
			connect = false;
			break;
		default:
		}
		// Compares against the flags before they are updated below, which is why the update must
		// stay after this test.
		if ((toConnect && connect) != (mSslLoadValid && mSslHandShakeValid)) { 
			intent.putExtra("SSL_STATE", toConnect && connect);
			m_context.sendBroadcast(intent);
		}
		mSslLoadValid = toConnect;
		mSslHandShakeValid = connect;

	}
	
	/**
	 * Each pass of the outer loop rebuilds the context and the listening socket, so the stores are
	 * reloaded after every handshake failure or listener error.
	 */
	@Override
	public void run()
	{
        // Run in a loop handling SSL socket connection, socket failure & responses
		PclLog.d(TAG, getClass().getName() + String.format("(%d) START THREAD", m_sslPort));
		
		while (m_socketRunning) {

			// Init SSL context & confirm KeyStore validity
	        if (!initSslContext()) {
				// Terminate thread if exception creating context
                return;
            }
			// Open SSL server socket listening on the SSL port
            if (!createSslServerSocket()) {
            	clean();
            	return;
            }
            
            // Enter Listening loop
            while (m_socketRunning) {
            	// Accept a client connection.
            	// Wait continuously if nobody is calling to connect.
    			try {
					// Returns within one second at most because of the accept timeout, so the stop
					// flag is rechecked.
					m_sslSocket = (SSLSocket) m_sslServerSocket.accept();
				} catch (SocketTimeoutException e) {
					// Accept timed out, keep listening
					continue;
				}
    			catch (Exception e) {
    				PclLog.w(TAG, getClass().getName() + String.format("(%d) Exception: ", m_sslPort) +
    						Log.getStackTraceString(e));
    				//abort this SSL Server
					break;
    			}
    			PclLog.d(TAG, getClass().getName() + String.format("(%d) ACCEPTED", m_sslPort));

				// Networking error retry
				try {
					// A five-second read timeout stops a silent client from blocking the
					// handshake, and in the reading loop it only causes another read attempt.
					m_sslSocket.setSoTimeout(5000);
					// The handshake runs here, so a refused client takes the HANDSHAKE_INVALID path
					m_sslSocket.startHandshake();
					m_os = new DataOutputStream(m_sslSocket.getOutputStream());
					m_is = new DataInputStream(m_sslSocket.getInputStream());
				}
				catch (SSLHandshakeException e){
					PclLog.w(TAG, getClass().getName() + String.format("(%d) Exception: ", m_sslPort) + Log.getStackTraceString(e));
					// Leaving the listening loop leads to clean(), a 500 ms pause and a fresh
					// context load.
					notifySSL(SslState.HANDSHAKE_INVALID);
					closeStreams();
					closeSocket();
					try {
						Thread.sleep(1000);
					}
					catch (final InterruptedException ex2) {
					}
					// Restart the SSL server
					break;
				}
				catch (Exception se) {
					PclLog.i(TAG, getClass().getName() + String.format("(%d) Exception: ", m_sslPort) + Log.getStackTraceString(se));
					closeStreams();
					closeSocket();
					try {
						Thread.sleep(1000);
					}
					catch (final InterruptedException ex2) {
					}
					// Continue loop to accept / try new connection
					continue;
				}
				if (m_sslSocket!=null) {
					notifySSL(SslState.CONNECTED);
				}
				
	    		PclLog.d(TAG, getClass().getName() + String.format("(%d) START BRIDGE on port %d", m_sslPort, m_tcpPort));
	            // Open bridge thread to the TCP port
	            SslToIpBridgeThread bridgeThread = new SslToIpBridgeThread(m_tcpPort, this);
	            bridgeThread.start();

            	// Enter SSL reading data loop
	            while (m_socketRunning && m_sslSocket != null && bridgeThread.isAlive()) {
	
	            	// Read socket data
	            	int readCount = 0;
	            	// At most 1024 bytes are forwarded per read.
	            	byte[] buffer = new byte[1024];
					try {
    					// read returns -1 at end of stream, and throwing here sends that case into
    					// the cleanup catch below.
    					if((readCount = m_is.read(buffer)) < 0) {
							PclLog.d(TAG, getClass().getName() + String.format("(%d) READ len=%d", m_sslPort, readCount));
							throw new Exception();
    					}
    					// Forward data to the bridge, once it has reached the TCP port
                		while (readCount > 0 && bridgeThread.m_os == null && bridgeThread.isAlive())
                			sleep(10);
                		DataOutputStream os = bridgeThread.m_os;
                		if (os != null && readCount > 0) {
            				os.write(buffer, 0, readCount);
            			}
					}
					catch (SocketTimeoutException e) {
						// Read timed out, keep reading
						continue;
					}
					// SSL bridge socket in error
					catch (Exception e) {
	          			PclLog.i(TAG, getClass().getName() + String.format("(%d) Exception: ", m_sslPort) + Log.getStackTraceString(e));
	                	// Close the bridge input stream
	                	try {
	                		// Closing the bridge input stream, together with the interrupt below,
	                		// is meant to make the bridge thread stop.
	                		DataInputStream is = bridgeThread.m_is;
	                		if (is != null)
	                			is.close();
	                	}
	                	catch (Exception ex) {
	                  		PclLog.e(TAG, getClass().getName() + String.format("(%d) Exception: ", m_sslPort) + Log.getStackTraceString(ex));
	                	}
	                	
	                	PclLog.d(TAG, getClass().getName() + String.format("(%d) INTERRUPT bridgeThread", m_sslPort));
	                	// close everything
	    				bridgeThread.interrupt();
						closeStreams();
						closeSocket();
	                	// break SSL reading loop 
	                	break;
	                }
	
	            }
	            // Reached on a stop request, on an error, or when the bridge thread ends; control
	            // then returns to accept the next client.
	            PclLog.d(TAG, getClass().getName() + String.format("(%d) STOP BRIDGE", m_sslPort));
            }

            // The listening loop has ended, so all sockets are closed before the next setup pass.
            clean();
            try {
            	sleep(500);
			} catch (InterruptedException e) {
		      	PclLog.d(TAG, getClass().getName() + String.format("(%d) %s", m_sslPort, e.getMessage()));
				// Restores the interrupt status that the caught exception cleared.
				interrupt();
			}
        }

		PclLog.d(TAG, getClass().getName() + String.format("(%d) STOP THREAD", m_sslPort));
	}
	
	/**
	 * The interrupt wakes any sleep at once; a blocked accept or read notices the flag through its
	 * own timeout.
	 */
	public void setSocketRunning(Boolean socketRunning) {
		m_socketRunning = socketRunning;
		if (!m_socketRunning)
			interrupt();
	}
}
