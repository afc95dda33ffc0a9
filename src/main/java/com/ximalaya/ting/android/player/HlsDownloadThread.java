/*
 * Downloads one HLS segment over HTTP and makes up to three attempts. The bytes go into a
 * BufferItem and into a file whose path comes from PlayerUtil.getHlsFilePath. Alongside, a
 * CdnCollectDataForPlay record gathers connect time, headers, status, size and speed for CDN
 * quality reporting. Everything runs inside download(): each attempt opens a connection, fills the
 * record, and reads the body only for 200/206 replies of 1 to 262144 bytes, returning the length
 * on success. Caught exceptions map to CDN error types, and a finally block applies
 * network-specific slowness thresholds and closes streams. Flagged attempts are then sent through
 * CdnUtil.statDownLoadCDN, and -1 is returned when no attempt succeeds.
 */
package com.ximalaya.ting.android.player;

import android.text.TextUtils;

import com.ximalaya.ting.android.opensdk.model.xdcs.CdnConfigModel;
import com.ximalaya.ting.android.player.cdn.CdnCollectDataForPlay;
import com.ximalaya.ting.android.player.cdn.CdnConstants;
import com.ximalaya.ting.android.player.cdn.CdnUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

/**
 * Holds one segment URL and its target buffer; the two limit fields are rewritten inside
 * download(), so they hold the thresholds used by the last attempt that reached the slowness
 * checks.
 */
public class HlsDownloadThread {
	private String mCurrentDownloadUrl;
	private BufferItem mBufferItem;
	/**
	 * Connect-time threshold in seconds, taken from CdnConfigModel; it is multiplied by 1000
	 * before being compared with connTime in milliseconds.
	 */
	long mLimitConnectTime;
    /**
     * Download-speed threshold in KB/s, the same unit as the speed computed from bytes read and
     * elapsed time.
     */
    long mLimitDownloadSpeed;

	/**
	 * A null writeBufferItem means download() keeps no in-memory copy and returns the raw byte
	 * count instead of the buffer item's size.
	 */
	public HlsDownloadThread(String url,BufferItem writeBufferItem) {
		mCurrentDownloadUrl=url;
		mBufferItem=writeBufferItem;
	}
	/**
	 * Returns the segment length on success or -1 after three failed attempts. Counters and flags
	 * are declared outside the loop, so the measured speed, byte count, connTime and
	 * isSystemException carry from one attempt into the next.
	 */
	public int download(){
	      int maxRetryTimes = 3;
	        int localAddLen = 0;
	    	int downloadRetryTimes=maxRetryTimes;
	        HttpURLConnection conn = null;
	        InputStream iStream = null;
	        ByteArrayOutputStream byteArrayOutputStream=null;
	        FileOutputStream fileOutputStream=null;
	        long connTime=0;//连接CDN的时间
			
	        CdnConfigModel cdnConfigModel = CdnUtil.getCdnConfigModel();
            // With no CDN config no stats record is created; the flag also turns true partway
            // through when the network type is reported as none.
            boolean isForceCloseCdn = cdnConfigModel == null;
		    // Marks the current record for reporting; any caught exception or threshold breach
		    // sets it, and nothing clears it between attempts.
		    boolean isSendCDN = false;
	        // Once any exception sets this it stays true, so all later attempts skip the slowness
	        // thresholds in the finally block.
	        boolean isSystemException = false;
	        float downloadSpeedForCdn = 0;
	        long downloadStartTime = 0;
	        long downloadTimeForCdn = 0;
	        int downloadLenForCdn = 0;

            CdnCollectDataForPlay cdnCollectData = null;
	        // Post-decrement runs the body while 3, 2 and 1 tries remain, giving exactly three
	        // attempts.
	        while (downloadRetryTimes-- > 0) {
	            long startTime=System.currentTimeMillis();
	            Logger.log(XMediaplayerJNI.Tag,"DownloadThread hls readData start:"+startTime);
	        	Logger.log(XMediaplayerJNI.Tag,"DownloadThread hls readData mCurrentDownloadUrl:"+mCurrentDownloadUrl);
	            // Reset each attempt so the finally block only releases what this attempt opened.
	            conn = null;
	            iStream = null;	
	            byteArrayOutputStream=null;
	            fileOutputStream=null;
                if(!isForceCloseCdn) {
                    // A fresh record per attempt, so each attempt's figures are reported on their
                    // own.
                    cdnCollectData = new CdnCollectDataForPlay();
                }
	            try {
	        		 Logger.log(XMediaplayerJNI.Tag,"HlsDownloadThread mPlayUrl:"+mCurrentDownloadUrl);
	                 conn=PlayerUtil.getHttpURLConnection(mCurrentDownloadUrl);
	                 conn.setUseCaches(true);
	                 conn.setRequestMethod("GET");
                     // Identity encoding keeps the body uncompressed, so the content length
                     // matches the bytes actually read and stored.
                     conn.setRequestProperty("Accept-Encoding", "identity");
                    if (cdnCollectData != null) {
                        // Provisional value taken before the first header read; it is overwritten
                        // after getResponseCode with a time that includes the round trip.
                        connTime = System.currentTimeMillis() - startTime;
                        cdnCollectData.setConnectedTime(CdnUtil.oneDecimal(connTime, false));
                        cdnCollectData.setAudioUrl(mCurrentDownloadUrl);
                        cdnCollectData.setCdnIP(CdnUtil.getUrlIp(mCurrentDownloadUrl));
                        cdnCollectData.setType("play");
                        String viaInfo = conn.getHeaderField("via");
                        cdnCollectData.setViaInfo(viaInfo);
                    }
	                int responseCode = conn.getResponseCode();
                    if (cdnCollectData != null) {
                        connTime = System.currentTimeMillis() - startTime;
                        cdnCollectData.setConnectedTime(CdnUtil.oneDecimal(connTime, false));
                        String viaInfo = conn.getHeaderField("via");
                        cdnCollectData.setViaInfo(viaInfo);
                        cdnCollectData.setStatusCode("" + responseCode);
                    }

	                // Example: "bytes 0-999/5000" splits on "/" into "bytes 0-999" and "5000",
	                // then on a space into "bytes" and "0-999", giving range 0-999 and file size
	                // 5000; headers without both parts leave the fields empty.
	                String contentRange = conn.getHeaderField("Content-Range");
	                if (!TextUtils.isEmpty(contentRange)) {
	                    String range = "";
	                    String totalAudioLength = "";
	                    String[] rangeAndTotal = contentRange.split("/");
	                    if (rangeAndTotal.length >= 2) {
	                        if (!TextUtils.isEmpty(rangeAndTotal[0])) {
	                            String[] unitAndRange = rangeAndTotal[0].split(" ");
	                            if (unitAndRange.length >= 2)
	                                range = unitAndRange[1];
	                        }
	                        if (!TextUtils.isEmpty(rangeAndTotal[1])) {
	                            totalAudioLength = rangeAndTotal[1];
	                        }
	                    }
                        if (cdnCollectData != null) {
                            cdnCollectData.setRange(range);
                            cdnCollectData.setFileSize(totalAudioLength);
                        }
	                }

	                // Any other status reads no body and returns nothing; the finally checks run
	                // and the loop moves on to the next attempt.
	                if(responseCode==HttpURLConnection.HTTP_OK||responseCode==HttpURLConnection.HTTP_PARTIAL){
                        int responseLength = conn.getContentLength();
                        if (cdnCollectData != null) {
                            cdnCollectData.setAudioBytes(responseLength);
                        }
	                    // Only bodies of 1 to 262144 bytes (256 KB) are read; an unknown length of
	                    // -1 or a larger segment sends control to the else branch.
	                    if(responseLength>0&&responseLength<=262144){
	                        downloadStartTime = System.currentTimeMillis();
	                    	iStream = conn.getInputStream();
	                    	String filePath=PlayerUtil.getHlsFilePath(mCurrentDownloadUrl);
	                    	Logger.log(XMediaplayerJNI.Tag,"filePath:"+filePath);
	                    	File file=new File(filePath);
	                    	// Any earlier copy of this segment is removed before the new one is
	                    	// written.
	                    	if(file.exists()){
	                    		file.delete();
	                    	}
	                    	try {
	                    		fileOutputStream=new FileOutputStream(filePath);
							} catch (FileNotFoundException e) {
								// without a file copy the segment is still kept in memory
							}
	                        // Each 1 KB chunk goes to both the memory buffer and the file in the
	                        // same pass; either target may be null and is then skipped.
	                        byte[] readBuffer = new byte[1024];
	                        int readCount = -1;
	                        Logger.log(XMediaplayerJNI.Tag,"HlsDownloadThread 0");
	                        if(mBufferItem!=null){
	                        	byteArrayOutputStream=new ByteArrayOutputStream();
	                        }
	                        // Reset because an earlier attempt that failed mid-read may have left
	                        // a partial count.
	                        localAddLen = 0;
	                        while ((readCount = iStream.read(readBuffer)) != -1) {
	                            localAddLen = localAddLen + readCount;
	                            if(byteArrayOutputStream!=null){
	                            	byteArrayOutputStream.write(readBuffer, 0, readCount);
	                            }
	                            if(fileOutputStream!=null){
	                            	fileOutputStream.write(readBuffer,0,readCount);
	                            }
	                            // Updated inside the loop so an exception thrown mid-read can
	                            // still report how many bytes arrived.
	                            downloadLenForCdn = localAddLen;
	                        }
                            if (cdnCollectData != null) {
                                downloadLenForCdn = localAddLen;
                                // readCount is -1 whenever the loop ends normally, so success here
                                // in effect means at least one byte was read.
                                if (downloadLenForCdn > 0 && readCount == -1) {
                                    cdnCollectData.setDownloadResult(CdnConstants.DOWNLOAD_SUCCESS);
                                } else {
                                    cdnCollectData.setDownloadResult(CdnConstants.DOWNLOAD_FAILED);
                                }
                                // Example: 102400 bytes in 500 ms gives 100 KB / 0.5 s = 200 KB/s.
                                // A zero elapsed time skips the division and keeps the previous
                                // speed value.
                                downloadTimeForCdn = System.currentTimeMillis() - downloadStartTime;
                                if(downloadTimeForCdn!=0)
                                    downloadSpeedForCdn = ((downloadLenForCdn/1024.0f) / (downloadTimeForCdn / 1000.0f));
                                cdnCollectData.setDownloaded("" + downloadLenForCdn);
                                cdnCollectData.setDownloadTime("" + downloadTimeForCdn);
                                cdnCollectData.setDownloadSpeed(""+CdnUtil.oneDecimal(downloadSpeedForCdn, true));
                            }
	                    	// Closed before returning; the finally block closes it again, which
	                    	// has no further effect on a FileOutputStream.
	                    	if(fileOutputStream!=null){
	                    		fileOutputStream.close();
	                    	}
	                        // With a buffer item the result is the size it reports after taking
	                        // the bytes; otherwise the raw count is returned. The finally block
	                        // still runs on these returns, but the reporting step after it is not
	                        // reached.
	                        if(byteArrayOutputStream!=null&&mBufferItem!=null){
	                        	mBufferItem.setBuffer(byteArrayOutputStream.toByteArray());
	                        	return mBufferItem.getDataSize();
	                        }
	                        return localAddLen;
	                    } else {
	                        Logger.log(XMediaplayerJNI.Tag,
	                                        "HlsDownloadThread fail contentLength:"+responseLength);
	                        // retry right away without reporting to the CDN statistics
	                        continue;
	                    }
	                }
	            } catch (MalformedURLException ex) {
                    // Each exception branch flags the attempt, sets connect time only if none was
                    // recorded yet, zeroes the download figures and marks the result failed; only
                    // the error type differs. The IOException subclasses caught here must stay
                    // above the IOException catch to be reached.
                    isSystemException = true;
                    isSendCDN = true;
	                 if (!isForceCloseCdn && cdnCollectData != null) {
                        if (cdnCollectData.getConnectedTime() <= 0) {
                            connTime = System.currentTimeMillis() - startTime;
                            cdnCollectData.setConnectedTime(CdnUtil.oneDecimal(connTime, false));
                        }
                        cdnCollectData.setErrorType(CdnConstants.CDN_CONNECT_FAIL);
                        cdnCollectData.setExceptionReason(CdnUtil.exception2String(ex));
                        cdnCollectData.setDownloadSpeed("0.0");
                        cdnCollectData.setDownloaded("0");
                        cdnCollectData.setDownloadTime("0");
                        cdnCollectData.setDownloadResult(CdnConstants.DOWNLOAD_FAILED);
                     }
	                 Logger.log(XMediaplayerJNI.Tag,"HlsDownloadThread MalformedURLException:"+ ex.toString()); 
	            }catch(SocketTimeoutException ex){
                    isSystemException = true;
                    isSendCDN = true;
	            	 if (!isForceCloseCdn && cdnCollectData != null) {
                        cdnCollectData.setDownloadSpeed("0.0");
                        if (cdnCollectData.getConnectedTime() <= 0) {
                            connTime = System.currentTimeMillis() - startTime;
                            cdnCollectData.setConnectedTime(CdnUtil.oneDecimal(connTime, false));
                        }
	            		// An empty message is classified as a socket read timeout, a non-empty one
	            		// as a connect timeout; the empty case also prefixes the exception's own
	            		// text to the reason.
	            		if(TextUtils.isEmpty(ex.getMessage())){
                            cdnCollectData.setErrorType(CdnConstants.CDN_SOCKET_TIMEOUT);
                            cdnCollectData.setExceptionReason(ex + "" + CdnUtil.exception2String(ex));
	            		}else{
                            cdnCollectData.setErrorType(CdnConstants.CDN_CONNECT_TIMEOUT);
                            cdnCollectData.setExceptionReason(CdnUtil.exception2String(ex));
	            		}
                        cdnCollectData.setDownloaded("0");
                        cdnCollectData.setDownloadTime("0");
                        cdnCollectData.setDownloadResult(CdnConstants.DOWNLOAD_FAILED);
                        cdnCollectData.setTimeout(true);
                     }
	            }catch(UnknownHostException ex){
                    isSystemException = true;
                    isSendCDN = true;
	            	 if (!isForceCloseCdn && cdnCollectData != null) {
                        if (cdnCollectData.getConnectedTime() <= 0) {
                            connTime = System.currentTimeMillis() - startTime;
                            cdnCollectData.setConnectedTime(CdnUtil.oneDecimal(connTime, false));
                        }
                        cdnCollectData.setErrorType(CdnConstants.DNS_FAIL);
                        cdnCollectData.setExceptionReason(CdnUtil.exception2String(ex));
                        cdnCollectData.setDownloadSpeed("0.0");
                        cdnCollectData.setDownloaded("0");
                        cdnCollectData.setDownloadTime("0");
                        cdnCollectData.setDownloadResult(CdnConstants.DOWNLOAD_FAILED);
                     }
	            }catch(IllegalArgumentException ex){
                    isSystemException = true;
                    isSendCDN = true;
	            	 if (!isForceCloseCdn && cdnCollectData != null) {
                        if (cdnCollectData.getConnectedTime() <= 0) {
                            connTime = System.currentTimeMillis() - startTime;
                            cdnCollectData.setConnectedTime(CdnUtil.oneDecimal(connTime, false));
                        }
                        // An IllegalArgumentException is recorded with the same DNS failure type
                        // as an unknown host.
                        cdnCollectData.setErrorType(CdnConstants.DNS_FAIL);
                        cdnCollectData.setExceptionReason(CdnUtil.exception2String(ex));
                        cdnCollectData.setDownloadSpeed("0.0");
                        cdnCollectData.setDownloaded("0");
                        cdnCollectData.setDownloadTime("0");
                        cdnCollectData.setDownloadResult(CdnConstants.DOWNLOAD_FAILED);
                     }
				}catch (FileNotFoundException ex) {
                    // Recorded as a system exception rather than a CDN error type.
                    isSystemException = true;
                    isSendCDN = true;
	            	if (!isForceCloseCdn && cdnCollectData != null) {
                        if (cdnCollectData.getConnectedTime() <= 0) {
                            connTime = System.currentTimeMillis() - startTime;
                            cdnCollectData.setConnectedTime(CdnUtil.oneDecimal(connTime, false));
                        }
                        cdnCollectData.setErrorType(CdnConstants.SYSTEM_EXCEPTION);
                        cdnCollectData.setExceptionReason(CdnUtil.exception2String(ex));
                        cdnCollectData.setDownloadSpeed("0.0");
                        cdnCollectData.setDownloaded("0");
                        cdnCollectData.setDownloadTime("0");
                        cdnCollectData.setDownloadResult(CdnConstants.DOWNLOAD_FAILED);
                     }
	                Logger.log(XMediaplayerJNI.Tag, "DownloadThread IOException:"+ ex.toString());
	            } catch (IOException ex) {
	            	 isSendCDN = true;
                     isSystemException = true;
	            	 if (!isForceCloseCdn && cdnCollectData != null) {
	            		 // Partial speed is derived from the bytes counted so far only when no
	            		 // speed was stored yet, which means the failure came before the stats
	            		 // block that follows the read loop.
	            		 if(TextUtils.isEmpty(cdnCollectData.getDownloadSpeed())){
	            			 downloadTimeForCdn = System.currentTimeMillis() - downloadStartTime;
	            			 if(downloadTimeForCdn!=0)
	            				 downloadSpeedForCdn = ((downloadLenForCdn/1024.0f) / (downloadTimeForCdn / 1000.0f));
	            			 cdnCollectData.setDownloadSpeed("" + CdnUtil.oneDecimal(downloadSpeedForCdn, true));
			                 cdnCollectData.setDownloaded("" + downloadLenForCdn);
			                 cdnCollectData.setDownloadTime("" + downloadTimeForCdn);
	            		 }
                        if (cdnCollectData.getConnectedTime() <= 0) {
                            connTime = System.currentTimeMillis() - startTime;
                            cdnCollectData.setConnectedTime(CdnUtil.oneDecimal(connTime, false));
                        }
	                     // ENOSPC (no space) and EACCES (permission denied) point at local
	                     // storage, so downloaded figures are zeroed and the type is a system
	                     // exception; other I/O failures count as CDN I/O errors.
	                     if(!TextUtils.isEmpty(ex.getMessage())&&(ex.getMessage().contains("ENOSPC")||ex.getMessage().contains("EACCES"))){
                             cdnCollectData.setDownloaded("0");
                             cdnCollectData.setDownloadTime("0");
                             cdnCollectData.setErrorType(CdnConstants.SYSTEM_EXCEPTION);
	                     }else{
                             cdnCollectData.setErrorType(CdnConstants.CDN_IO_EXCEPTION);
	                     }
                        cdnCollectData.setExceptionReason(CdnUtil.exception2String(ex));
                        cdnCollectData.setDownloadResult(CdnConstants.DOWNLOAD_FAILED);
                     }
	            	Logger.log(XMediaplayerJNI.Tag,"HlsDownloadThread IOException:"+ ex.toString());
	            }catch(Throwable ex){
	            	isSendCDN = true;
                    isSystemException = true;
	            	 if (!isForceCloseCdn && cdnCollectData != null) {
	            		 if(TextUtils.isEmpty(cdnCollectData.getDownloadSpeed())){
	            			 downloadTimeForCdn = System.currentTimeMillis() - downloadStartTime;
	            			 if(downloadTimeForCdn!=0)
	            				 downloadSpeedForCdn = ((downloadLenForCdn/1024.0f) / (downloadTimeForCdn / 1000.0f));
	            			 cdnCollectData.setDownloadSpeed("" + CdnUtil.oneDecimal(downloadSpeedForCdn, true));
                             cdnCollectData.setDownloaded("" + downloadLenForCdn);
                             cdnCollectData.setDownloadTime("" + downloadTimeForCdn);
	            		 }
                        if (cdnCollectData.getConnectedTime() <= 0) {
                            connTime = System.currentTimeMillis() - startTime;
                            cdnCollectData.setConnectedTime(CdnUtil.oneDecimal(connTime, false));
                        }
                        cdnCollectData.setDownloadResult(CdnConstants.DOWNLOAD_FAILED);
                        cdnCollectData.setErrorType(CdnConstants.CDN_UNKNOWN_EXCEPTION);
                        cdnCollectData.setExceptionReason(CdnUtil.exception2String(ex));
                     }
	            }
	            finally {
                    // Normalises the record before any report: an empty via header becomes null,
                    // an empty status becomes an empty string, and any result without the success
                    // marker is forced to failed.
                    if (!isForceCloseCdn && cdnCollectData != null) {
                        if(TextUtils.isEmpty(cdnCollectData.getViaInfo()))
                            cdnCollectData.setViaInfo(null);
                        if(TextUtils.isEmpty(cdnCollectData.getStatusCode()))
                            cdnCollectData.setStatusCode("");
                        cdnCollectData.setTimestamp(System.currentTimeMillis());
                        if(cdnCollectData.getDownloadResult()==null||!cdnCollectData.getDownloadResult().contains(CdnConstants.DOWNLOAD_SUCCESS))
                            cdnCollectData.setDownloadResult(CdnConstants.DOWNLOAD_FAILED);
                        // Thresholds are checked only while no exception has occurred in this or
                        // any earlier attempt; cdnConfigModel is non-null here because
                        // isForceCloseCdn starts true when it is null.
                        if (!isSystemException) {
		                     int netType=cdnConfigModel.getNetType();
		                     if(netType==CdnConstants.NETWORK_TYPE_NONE){
		                		 // A network type of none turns off stats reporting for this and
		                		 // the remaining attempts.
		                		 isForceCloseCdn = true;
		                     }else if(netType==CdnConstants.NETWORK_TYPE_MOBILE){
		                         mLimitConnectTime = cdnConfigModel.getCdnNotWifiConnectTimeout();
		                         mLimitDownloadSpeed = cdnConfigModel.getCdnNotWifiAlertRate();
		                         // Example: with a 3 s threshold, a connect time of 3500 ms
		                         // exceeds 3000 and the attempt is flagged as connected too slow.
		                         // Speed is compared only when the connect was fast enough.
		                         if (connTime > mLimitConnectTime * 1000) {
		                             isSendCDN = true;
                                     cdnCollectData.setErrorType(CdnConstants.CDN_CONNECTED_TOO_SLOW);
                                     cdnCollectData.setExceptionReason("connected_time=" + CdnUtil.oneDecimal(connTime, false) + "s, connected_time_threshold=" + mLimitConnectTime + "s");
		                         } else if (mLimitDownloadSpeed > downloadSpeedForCdn) {
		                             isSendCDN = true;
                                     cdnCollectData.setErrorType(CdnConstants.CDN_DOWNLOAD_TOO_SLOW);
                                     cdnCollectData.setExceptionReason("download_speed=" + CdnUtil.oneDecimal(downloadSpeedForCdn, true) + "KB/s, download_speed_threshold=" + mLimitDownloadSpeed + "KB/s");
		                         }
		                     }else if(netType==CdnConstants.NETWORK_TYPE_WIFI){
		                         // Same two checks as the mobile branch, using the Wi-Fi connect
		                         // timeout and alert rate.
		                         mLimitConnectTime = cdnConfigModel.getCdnWifiConnectTimeout();
		                         mLimitDownloadSpeed = cdnConfigModel.getCdnWifiAlertRate();
		                         if (connTime > mLimitConnectTime * 1000) {
		                             isSendCDN = true;
                                     cdnCollectData.setErrorType(CdnConstants.CDN_CONNECTED_TOO_SLOW);
                                     cdnCollectData.setExceptionReason("connected_time=" + CdnUtil.oneDecimal(connTime, false) + "s, connected_time_threshold=" + mLimitConnectTime + "s");
		                         } else if (mLimitDownloadSpeed > downloadSpeedForCdn) {
		                             isSendCDN = true;
                                     cdnCollectData.setErrorType(CdnConstants.CDN_DOWNLOAD_TOO_SLOW);
                                     cdnCollectData.setExceptionReason("download_speed=" + CdnUtil.oneDecimal(downloadSpeedForCdn, true) + "KB/s, download_speed_threshold=" + mLimitDownloadSpeed + "KB/s");
		                         }
		                     }
                		}
                    }
	            	// Resources are released on every path, including the successful returns and
	            	// the continue; close failures are ignored.
	            	if(conn!=null){
	        	            conn.disconnect();
	            	}
		            if(iStream!=null){
		            	try {
		                    iStream.close();
		                } catch (IOException e) {
		                }
		            }
		            if(byteArrayOutputStream!=null){
		            	try {
		            		byteArrayOutputStream.close();
		                } catch (IOException e) {
		                }
		            }
		            if(fileOutputStream!=null){
		            	try {
		            		fileOutputStream.close();
		                } catch (IOException e) {
		                }
		            }
		        	Logger.log(XMediaplayerJNI.Tag,"DownloadThread hls readData end:"+(System.currentTimeMillis()-startTime));
	            }
	            // Reached only by attempts that neither returned nor took the continue above. A
	            // report also needs collection still enabled and a non-empty error type and
	            // reason, which the catch blocks and threshold checks supply.
	            if(cdnCollectData != null && isSendCDN && !isForceCloseCdn&& !TextUtils.isEmpty(cdnCollectData.getErrorType())&&!TextUtils.isEmpty(cdnCollectData.getExceptionReason()))
	                CdnUtil.statDownLoadCDN(cdnCollectData,cdnConfigModel);
	        }
            // All three attempts failed to produce a segment.
            return -1;
	}
}
