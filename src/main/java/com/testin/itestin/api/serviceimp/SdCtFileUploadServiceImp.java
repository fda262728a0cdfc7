/*
 * Streams a file to the cloud upload endpoint as a hand-built multipart/form-data body and parses
 * the JSON reply into CtFileUploadRes. The body is a precomputed head with the three form fields,
 * the raw file bytes and a closing tail, so its exact length is known before sending. The observer
 * is polled before each chunk to report progress and to allow cancelling.
 */
package com.testin.itestin.api.serviceimp;

import com.alibaba.fastjson.JSON;
import com.testin.itestin.api.bean.CtFileUploadReq;
import com.testin.itestin.api.bean.CtFileUploadRes;
import com.testin.itestin.api.util.FileUploadObserver;
import com.testin.itestin.common.Constants;
import com.testin.itestin.common.Proxy;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;

import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;

public class SdCtFileUploadServiceImp {
	static Logger log = Logger.getLogger(SdCtFileUploadServiceImp.class);

	// multipart POST of uid, tag, suffix and the file to <cloud>/api/upload; null when canceled
	public CtFileUploadRes fileUpload(CtFileUploadReq req, String filePath, FileUploadObserver observer) throws Exception {
		File file = new File(filePath);
		// The multipart boundary must not occur inside the body, and the nanoTime suffix gives
		// each request a different boundary.
		String boundary = "----iTestin" + System.nanoTime();
		StringBuilder sb = new StringBuilder();
		String[][] fields = { { "uid", String.valueOf(req.getUid()) }, { "tag", req.getTag() }, { "suffix", req.getSuffix() } };
		for (String[] f : fields) {
			sb.append("--").append(boundary).append("\r\nContent-Disposition: form-data; name=\"").append(f[0])
					.append("\"\r\n\r\n").append(f[1]).append("\r\n");
		}
		sb.append("--").append(boundary).append("\r\nContent-Disposition: form-data; name=\"file\"; filename=\"")
				.append(file.getName()).append("\"\r\nContent-Type: application/octet-stream\r\n\r\n");
		byte[] head = sb.toString().getBytes("UTF-8");
		byte[] tail = ("\r\n--" + boundary + "--\r\n").getBytes("UTF-8");
		long total = file.length();

		HttpURLConnection c = Proxy.open(Constants.getCloudURL() + "/api/upload");
		c.setDoOutput(true);
		c.setRequestMethod("POST");
		c.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
		// Fixed-length mode streams the body without buffering it, but the bytes written must
		// match the declared length exactly. For example, a 200-byte head, a 1,000,000-byte file
		// and a 40-byte tail declare 1,000,240.
		c.setFixedLengthStreamingMode(head.length + total + tail.length);
		OutputStream out = c.getOutputStream();
		try {
			out.write(head);
			try (InputStream in = new FileInputStream(file)) {
				byte[] buf = new byte[65536];
				long done = 0;
				int n;
				while ((n = in.read(buf)) > 0) {
					// Cancelling is checked after each read and before its write, so it takes
					// effect at a 64 KB chunk boundary. The connection is dropped and null is
					// returned instead of an exception.
					if (observer.isCanceled()) {
						log.info("Upload canceled: " + filePath);
						c.disconnect();
						return null;
					}
					out.write(buf, 0, n);
					done += n;
					// Progress is cumulative, for example (1000000, 65536) after the first full
					// chunk of a 1,000,000-byte file.
					observer.transferred(total, done);
				}
			}
			out.write(tail);
			out.close();
		} catch (Exception e) {
			// Any failure while writing drops the connection before the exception is passed on to
			// the caller.
			c.disconnect();
			throw e;
		}
		// The reply is read only after the whole body has been sent. getInputStream throws for an
		// HTTP error status, so such replies reach the caller as an exception.
		try (InputStream in = c.getInputStream()) {
			return JSON.parseObject(IOUtils.toString(in, "UTF-8"), CtFileUploadRes.class);
		}
	}
}
