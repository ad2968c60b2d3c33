package com.quatetix.ca2kmc.utils;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1OutputStream;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class WriteFile {

	private String filePath;
	private ASN1Encodable fileData;
	
	public WriteFile(String filePath, ASN1Encodable fileData){
		this.filePath = filePath;
		this.fileData = fileData;
	}

	/**
	 * DER-encodes fileData in memory, then writes it to filePath; opening the stream creates or
	 * truncates the file. A failed write throws its IOException.
	 */
	public void doWrite() throws IOException {


		FileOutputStream fop = null;
		try {
			File file = new File(filePath);
			fop = new FileOutputStream(file);

			// if file doesn't exist, then create it
			if (!file.exists()) {
				file.createNewFile();
			}

			ByteArrayOutputStream bOut = new ByteArrayOutputStream();
			ASN1OutputStream derOut = ASN1OutputStream.create(bOut, ASN1Encoding.DER);
			derOut.writeObject(this.fileData);
			byte[] bytes = bOut.toByteArray();
			fop.write(bytes);
			fop.flush();
			fop.close();

			System.out.println(filePath+"--->WriteDone");

		} finally {
			try {
				if (fop != null) {
					fop.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

	}
}
