package com.mirotro.datapipeline.filesystem.amazons3;

import com.amazonaws.auth.AWSCredentials;
import com.amazonaws.auth.AWSCredentialsProvider;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.auth.profile.ProfileCredentialsProvider;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.model.AbortMultipartUploadRequest;
import com.amazonaws.services.s3.model.Bucket;
import com.amazonaws.services.s3.model.CompleteMultipartUploadRequest;
import com.amazonaws.services.s3.model.InitiateMultipartUploadRequest;
import com.amazonaws.services.s3.model.InitiateMultipartUploadResult;
import com.amazonaws.services.s3.model.ObjectListing;
import com.amazonaws.services.s3.model.PartETag;
import com.amazonaws.services.s3.model.UploadPartRequest;
import com.amazonaws.services.s3.model.UploadPartResult;
import com.mirotro.datapipeline.core.DataException;
import com.mirotro.datapipeline.core.DataObject;
import com.mirotro.datapipeline.filesystem.FileSystem;
import com.mirotro.datapipeline.internal.io.MultipartOutputStream;
import com.mirotro.datapipeline.internal.lang.Util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

public class AmazonS3FileSystem extends FileSystem {

	private static final int KILOBYTE = 1024;
	private static final int MEGABYTE = KILOBYTE * KILOBYTE;
	/**
	 * S3 rejects multipart parts smaller than 5 MB other than the last one; this is 5 * 1024 *
	 * 1024 = 5,242,880 bytes.
	 */
	public static final int MINIMUM_PART_SIZE = 5 * AmazonS3FileSystem.MEGABYTE;
	public static final int DEFAULT_QUEUE_SIZE = 2;

	private AWSCredentialsProvider credentialsProvider;
	private AWSCredentials credentials;
	private AmazonS3Client client;
	private boolean debug;

	public AmazonS3FileSystem() {
	}

	public AWSCredentialsProvider getCredentialsProvider() {
		return credentialsProvider;
	}

	public AmazonS3FileSystem setCredentialsProvider(AWSCredentialsProvider credentialsProvider) {
		this.credentialsProvider = credentialsProvider;
		return this;
	}

	public AmazonS3FileSystem setProfileCredentialsProvider() {
		return setCredentialsProvider(new ProfileCredentialsProvider());
	}

	public AWSCredentials getCredentials() {
		return credentials;
	}

	public AmazonS3FileSystem setCredentials(AWSCredentials credentials) {
		this.credentials = credentials;
		return this;
	}

	public AmazonS3FileSystem setBasicAWSCredentials(String accessKey, String secretKey) {
		return setCredentials(new BasicAWSCredentials(accessKey, secretKey));
	}

	public boolean isDebug() {
		return debug;
	}

	public AmazonS3FileSystem setDebug(boolean debug) {
		this.debug = debug;
		return this;
	}

	/**
	 * Explicit credentials win when both are set. open() fails when neither is set, and the client
	 * exists only after a successful open().
	 */
	@Override
	public void open() throws DataException {
		if (credentials != null) {
			client = new AmazonS3Client(credentials);
		} else if (credentialsProvider != null) {
			client = new AmazonS3Client(credentialsProvider);
		} else {
			throw exception("No credentials or credentialsProvider set");
		}
		super.open();
	}

	@Override
	public void close() throws DataException {
		try {
			client.shutdown();
			super.close();
		} catch (Throwable ex) {
			throw DataException.wrap(ex);
		}
	}

	public AmazonS3Client getClient() {
		return client;
	}

	/**
	 * The caller must close the returned stream, since it reads straight from the S3 response.
	 */
	public InputStream readFile(String bucket, String filePath) {
		if (Util.isEmpty(bucket)) {
			throw exception("bucket is empty");
		}
		if (Util.isEmpty(filePath)) {
			throw exception("filePath is empty");
		}
		return client.getObject(bucket, filePath).getObjectContent();
	}
	/**
	 * Starts a multipart upload and returns a stream whose bytes are uploaded part by part on a
	 * separate thread. Failures on that thread surface from close(), which blocks until the upload
	 * has completed or been aborted.
	 */
	public OutputStream writeMultipartFile(String bucket, String filePath) {
		if (Util.isEmpty(bucket)) {
			throw exception("bucket is empty");
		}
		if (Util.isEmpty(filePath)) {
			throw exception("filePath is empty");
		}
		try {
			InitiateMultipartUploadRequest initRequest = new InitiateMultipartUploadRequest(bucket, filePath);
			InitiateMultipartUploadResult initResult = client.initiateMultipartUpload(initRequest);

			MultipartOutputStream outputStream = null;
			// The upload thread counts this down exactly once, whether it completed or aborted, so
			// close() cannot block forever on it.
			CountDownLatch latch = new CountDownLatch(1);
			outputStream = new MultipartOutputStream(AmazonS3FileSystem.MINIMUM_PART_SIZE, DEFAULT_QUEUE_SIZE) {
				@Override
				public void close() throws IOException {
					try {
						super.close();
						// wait for the upload thread to finish before reporting its failure, if any
						latch.await();
						rethrowAsyncException();
					} catch (InterruptedException ex) {
						throw DataException.wrap(ex);
					}
				}
			};
			outputStream.setDebug(this.isDebug());

			Runnable uploadRunnable = new UploadPartsTask(outputStream, initResult, bucket, filePath, latch);
			// hashCode() here is this file system's, so every upload from one instance gets the
			// same name, e.g. AmazonS3FileSystem::MultipartWriterThread#1b6d3586.
			String threadName = AmazonS3FileSystem.class.getSimpleName() //
					+ "::MultipartWriterThread#" + Integer.toHexString(hashCode());
			startThread(uploadRunnable, threadName);
			return outputStream;
		} catch (Throwable ex) {
			throw DataException.wrap(ex);
		}
	}

	private static void startThread(final Runnable runnable, String name){
		new Thread(runnable, name).start();
	}
    
    /**
     * These listing calls need open() first, since they use the client created there.
     */
    public List<Bucket> listBuckets() throws Throwable{
    	List<Bucket> listBuckets = getClient().listBuckets();
    	return listBuckets;
    }
    
    public ObjectListing listRootFolder(String bucketName) throws Throwable{
    	ObjectListing listObjects = getClient().listObjects(bucketName);
    	return listObjects;
    }
    
    public ObjectListing listFolder(String bucketName, String path) throws Throwable{
    	ObjectListing listObjects = getClient().listObjects(bucketName, path);
    	return listObjects;
    }
    
    /**
     * S3 returns listings a page at a time (up to 1000 keys). Pass a truncated listing here to
     * fetch the next page.
     */
    public ObjectListing nextBatch(ObjectListing objectsListing) throws Throwable{
    	objectsListing = getClient().listNextBatchOfObjects(objectsListing);
    	return objectsListing;
    }

	/**
	 * Runs on the upload thread. It takes parts off the stream's queue until EOF, uploads each
	 * one, then completes the upload, or aborts it on any failure.
	 */
	private final class UploadPartsTask implements Runnable {
		private final MultipartOutputStream outputStream;
		private final InitiateMultipartUploadResult initResult;
		private final String bucketName;
		private final String key;
		private final CountDownLatch latch;

		private UploadPartsTask(MultipartOutputStream outputStream, InitiateMultipartUploadResult initResult,
				String bucketName, String key, CountDownLatch latch) {
			this.outputStream = outputStream;
			this.initResult = initResult;
			this.bucketName = bucketName;
			this.key = key;
			this.latch = latch;
		}

		@Override
		public final void run() {
			try {
				List<PartETag> partETags = new ArrayList<PartETag>();
				MultipartOutputStream.Part part;
				while ((part = (MultipartOutputStream.Part) outputStream.getPartQueue().take()) != MultipartOutputStream.EOF) {
					// S3 part numbers start at 1, while part indexes start at 0.
					int partNumber = (int) (part.index + 1);

					if (debug) {
						// Integer division: a 5,242,880-byte part logs as 5 MB, and a 1,500-byte
						// part logs as 1 KB.
						if (part.length >= MEGABYTE) {
							DataObject.log.debug("uploading part " + partNumber + " (" + part.length / MEGABYTE + " MB)...");
						} else if (part.length >= KILOBYTE) {
							DataObject.log.debug("uploading part " + partNumber + " (" + part.length / KILOBYTE + " KB)...");
						} else {
							DataObject.log.debug("uploading part " + partNumber + " (" + part.length + " B)...");
						}
					}

					UploadPartRequest uploadRequest = new UploadPartRequest()
					.withBucketName(bucketName)
					.withKey(key)
					.withUploadId(initResult.getUploadId())
					.withPartNumber(partNumber)
					.withInputStream(part.getInputStream())
					.withPartSize(part.length);

					UploadPartResult uploadResult = client.uploadPart(uploadRequest);
					// Completing the upload requires the ETag of every uploaded part.
					partETags.add(uploadResult.getPartETag());
				}

				CompleteMultipartUploadRequest compRequest = new CompleteMultipartUploadRequest(
						bucketName, key, initResult.getUploadId(), partETags);
				if (debug) {
					DataObject.log.debug("completeMultipartUpload...");
				}
				client.completeMultipartUpload(compRequest);
			} catch (Throwable ex) {
				// Abort so that S3 does not keep the already uploaded parts of an unfinished
				// upload.
				try {
					if (debug) {
						DataObject.log.debug("abortMultipartUpload...", ex);
					}
					client.abortMultipartUpload(new AbortMultipartUploadRequest(bucketName, key, initResult.getUploadId()));
				} finally {
					// This runs even if the abort itself throws, so close() still reports the
					// original failure.
					outputStream.setException(ex);
				}
			} finally {
				// Released in every outcome; close() waits on this before rethrowing.
				latch.countDown();
			}
		}
	}

}
