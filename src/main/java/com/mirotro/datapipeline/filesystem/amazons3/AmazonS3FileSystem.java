/*
 * Wraps an S3 client for reading objects, listing buckets and folders, and streaming writes as
 * multipart uploads. open() must run first, because it builds the client every other method uses,
 * from explicit credentials if set or else from a credentials provider. writeMultipartFile starts
 * the upload and returns a MultipartOutputStream to the caller. It hands that stream's part queue
 * to an UploadPartsTask on a new thread, which uploads parts until the EOF sentinel and then
 * completes or aborts the upload. A CountDownLatch shared by the stream and the task lets the
 * stream's close() wait for the thread and surface its error.
 */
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
	private static final int MEGABYTE = KILOBYTE * 1024;

	/**
	 * 5 * 1024 * 1024 = 5,242,880 bytes, the smallest part size S3 accepts for all but the last
	 * part of a multipart upload; used as the stream's part size.
	 */
	public static final int MINIMUM_PART_SIZE = MEGABYTE * 5;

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

	public AmazonS3FileSystem setCredentialsProvider(AWSCredentialsProvider awsCredentialsProvider) {
		this.credentialsProvider = awsCredentialsProvider;
		return this;
	}

	public AmazonS3FileSystem setProfileCredentialsProvider() {
		return setCredentialsProvider(new ProfileCredentialsProvider());
	}

	public AWSCredentials getCredentials() {
		return credentials;
	}

	public AmazonS3FileSystem setCredentials(AWSCredentials awsCredentials) {
		this.credentials = awsCredentials;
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

	@Override
	public void open() throws DataException {
		// Explicit credentials take priority; when both are set, the provider is ignored.
		if (this.credentials != null){
			this.client = new AmazonS3Client(this.credentials);
		}else if (this.credentialsProvider != null){
			this.client = new AmazonS3Client(this.credentialsProvider);
		}else{
			throw exception("No credentials or credentialsProvider set");
		}
		// State becomes OPENED only after a client exists; a missing-credentials failure leaves
		// the file system closed.
		super.open();
	}

	@Override
	public void close() throws DataException {
		try {
			// super.close() runs only if shutdown succeeds, and any throwable is rethrown as a
			// DataException.
			this.client.shutdown();
			super.close();
		} catch (Throwable t) {
			throw DataException.wrap(t);
		}
	}

	public AmazonS3Client getClient() {
		return client;
	}

	public InputStream readFile(String bucket, String filePath) {
		if (Util.isEmpty(bucket)) {
			throw exception("bucket is empty");
		}
		if (Util.isEmpty(filePath)) {
			throw exception("filePath is empty");
		}
		return client.getObject(bucket, filePath).getObjectContent();
	}

	public OutputStream writeMultipartFile(final String bucket, final String filePath) {
		if (Util.isEmpty(bucket)) {
			throw exception("bucket is empty");
		}
		if (Util.isEmpty(filePath)) {
			throw exception("filePath is empty");
		}
		try {
			InitiateMultipartUploadRequest initiateMultipartUploadRequest = new InitiateMultipartUploadRequest(bucket,
					filePath);

			// Initiated on the caller's thread, so an S3 failure here surfaces as a DataException
			// before any stream or thread exists.
			final InitiateMultipartUploadResult initiateMultipartUploadResult = client
					.initiateMultipartUpload(initiateMultipartUploadRequest);

			// Counted down once by the upload task in its finally block, whether it completed or
			// aborted the upload.
			final CountDownLatch latch = new CountDownLatch(1);

			MultipartOutputStream out = new MultipartOutputStream(AmazonS3FileSystem.MINIMUM_PART_SIZE,
					DEFAULT_QUEUE_SIZE) {

				@Override
				public void close() throws IOException {
					try {
						super.close();
						// wait for the upload thread to finish before reporting its errors
						latch.await();
						// Reports a failure the upload task passed to setException; it is checked
						// only after the await, so the thread's final outcome is known.
						rethrowAsyncException();
					} catch (InterruptedException e) {
						throw DataException.wrap(e);
					}
				}

			};
			out.setDebug(this.isDebug());

			UploadPartsTask uploadPartsTask = new UploadPartsTask(out, initiateMultipartUploadResult, bucket, filePath,
					latch);

			String threadName = AmazonS3FileSystem.class.getSimpleName() + "::MultipartWriterThread#"
					+ Integer.toHexString(hashCode());
			startThread(uploadPartsTask, threadName);

			return out;
		} catch (Throwable t) {
			throw DataException.wrap(t);
		}
	}

	private static void startThread(Runnable runnable, String name) {
		new Thread(runnable, name).start();
	}

	public List<Bucket> listBuckets() throws Throwable {
		return client.listBuckets();
	}

	public ObjectListing listRootFolder(String bucketName) throws Throwable {
		return client.listObjects(bucketName);
	}

	public ObjectListing listFolder(String bucketName, String folderName) throws Throwable {
		return client.listObjects(bucketName, folderName);
	}

	public ObjectListing nextBatch(ObjectListing objectListing) throws Throwable {
		return client.listNextBatchOfObjects(objectListing);
	}

	/**
	 * Consumer side of the stream: takes parts from the queue in order, uploads each under the
	 * upload id, and collects their ETags for the completion request.
	 */
	private final class UploadPartsTask implements Runnable {

		private final MultipartOutputStream out;
		private final InitiateMultipartUploadResult initiateMultipartUploadResult;
		private final String bucket;
		private final String filePath;
		private final CountDownLatch latch;

		private UploadPartsTask(MultipartOutputStream out,
				InitiateMultipartUploadResult initiateMultipartUploadResult, String bucket, String filePath,
				CountDownLatch latch) {
			this.out = out;
			this.initiateMultipartUploadResult = initiateMultipartUploadResult;
			this.bucket = bucket;
			this.filePath = filePath;
			this.latch = latch;
		}

		@Override
		public final void run() {
			try {
				List<PartETag> partETags = new ArrayList<PartETag>();
				MultipartOutputStream.Part part;
				// take() blocks until the writer queues a part; the loop ends only when the EOF
				// sentinel is taken, compared by identity.
				while ((part = out.getPartQueue().take()) != MultipartOutputStream.EOF) {
					// Part indexes start at 0 while S3 part numbers start at 1, so index 0 uploads
					// as part 1.
					final int partNumber = (int) (part.index + 1);
					if (debug) {
						// Integer division picks the largest unit: a 5,242,880-byte part logs as 5
						// MB, a 3,000-byte part as 2 KB.
						if (part.length >= MEGABYTE) {
							log.debug("uploading part " + partNumber + " (" + (part.length / MEGABYTE) + " MB)...");
						} else if (part.length >= KILOBYTE) {
							log.debug("uploading part " + partNumber + " (" + (part.length / KILOBYTE) + " KB)...");
						} else {
							log.debug("uploading part " + partNumber + " (" + (part.length) + " B)...");
						}
					}
					final UploadPartRequest uploadPartRequest = new UploadPartRequest().withBucketName(bucket)
							.withKey(filePath).withUploadId(initiateMultipartUploadResult.getUploadId())
							.withPartNumber(partNumber).withInputStream(part.getInputStream())
							.withPartSize(part.length);
					UploadPartResult result = client.uploadPart(uploadPartRequest);
					partETags.add(result.getPartETag());
				}

				final CompleteMultipartUploadRequest completeMultipartUploadRequest = new CompleteMultipartUploadRequest(
						bucket, filePath, initiateMultipartUploadResult.getUploadId(), partETags);

				if (debug)
					log.debug("completeMultipartUpload...");

				// Reached only after EOF, so every queued part has been uploaded before S3
				// assembles the object.
				client.completeMultipartUpload(completeMultipartUploadRequest);
			} catch (Throwable t) {
				try {
					if (debug)
						log.debug("abortMultipartUpload...", t);

					final AbortMultipartUploadRequest abortMultipartUploadRequest = new AbortMultipartUploadRequest(
							bucket, filePath, initiateMultipartUploadResult.getUploadId());
					client.abortMultipartUpload(abortMultipartUploadRequest);
				} finally {
					// In a finally block so the stream learns of the original failure even if the
					// abort itself throws.
					this.out.setException(t);
				}
			} finally {
				// The outer finally releases close()'s await on both success and failure.
				workerFinished();
			}
		}

		private void workerFinished() {
			this.latch.countDown();
		}

	}

}
