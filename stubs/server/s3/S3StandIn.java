/*
 * Stand-in for Amazon S3 (a server that can't be had here): runs the served org.gaul:s3proxy on
 * 127.0.0.1 with its transient, in-memory store, and creates the buckets the app uploads to. Tests
 * and the start command point the app's S3 endpoint setting (accident.s3.endpoint) at endpoint().
 * Start it alone: java -cp <s3proxy jar-with-dependencies>:target/test-classes s3.S3StandIn 9000
 */
package s3;

import org.gaul.s3proxy.AuthenticationType;
import org.gaul.s3proxy.S3Proxy;
import org.jclouds.ContextBuilder;
import org.jclouds.blobstore.BlobStore;
import org.jclouds.blobstore.BlobStoreContext;

import java.net.URI;
import java.util.Properties;

public final class S3StandIn {
    public static final String IDENTITY = "local-identity";
    public static final String CREDENTIAL = "local-credential";
    public static final String[] BUCKETS = {"accident-unprocessed-assessments", "accidentfailedassessments",
            "trackitmanager", "pelnerel-safety-suggestion"};

    private final BlobStoreContext context;
    private final S3Proxy proxy;

    private S3StandIn(BlobStoreContext context, S3Proxy proxy) {
        this.context = context;
        this.proxy = proxy;
    }

    /** Starts the server on the given port (0: any free port) and creates the app's buckets. */
    public static S3StandIn start(int port) throws Exception {
        Properties properties = new Properties();
        properties.setProperty("jclouds.identity", IDENTITY);
        properties.setProperty("jclouds.credential", CREDENTIAL);
        // The transient provider keeps buckets and objects in memory only, so all uploads are gone
        // after stop or a restart, unlike Amazon S3, which keeps them.
        BlobStoreContext context = ContextBuilder.newBuilder("transient").overrides(properties)
                .build(BlobStoreContext.class);
        S3Proxy proxy = S3Proxy.builder().blobStore(context.getBlobStore())
                .awsAuthentication(AuthenticationType.AWS_V2_OR_V4, IDENTITY, CREDENTIAL)
                .endpoint(URI.create("http://127.0.0.1:" + port)).build();
        proxy.start();
        while (!"STARTED".equals(proxy.getState())) {
            Thread.sleep(10);
        }
        for (String bucket : BUCKETS) {
            context.getBlobStore().createContainerInLocation(null, bucket);
        }
        return new S3StandIn(context, proxy);
    }

    public String endpoint() {
        return "http://127.0.0.1:" + proxy.getPort();
    }

    public BlobStore blobStore() {
        return context.getBlobStore();
    }

    public void stop() throws Exception {
        proxy.stop();
        context.close();
    }

    public static void main(String[] args) throws Exception {
        S3StandIn server = start(args.length > 0 ? Integer.parseInt(args[0]) : 9000);
        System.out.println("S3 stand-in at " + server.endpoint() + " (identity " + IDENTITY + ", credential "
                + CREDENTIAL + ")");
    }
}
