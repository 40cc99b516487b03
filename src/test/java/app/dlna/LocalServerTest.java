/*
 * Checks LocalServer on loopback with a UPnP control point, plus two small helpers the app uses.
 * The first test builds a one-container tree in ContentRegistry and browses it through the
 * server's ContentDirectory service. It then requests the photo's URL with a Range header. The
 * other tests check Filter.Chain ordering and InflatingCursorAdapter's row count without any
 * network.
 */
package app.dlna;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.view.View;

import org.fourthline.cling.android.AndroidUpnpService;
import org.fourthline.cling.android.AndroidUpnpServiceImpl;
import org.jupnp.model.action.ActionInvocation;
import org.jupnp.model.message.UpnpResponse;
import org.jupnp.model.types.UDAServiceType;
import org.jupnp.support.contentdirectory.callback.Browse;
import org.jupnp.support.model.BrowseFlag;
import org.jupnp.support.model.DIDLContent;
import org.jupnp.support.model.DIDLObject;
import org.jupnp.support.model.Res;
import org.jupnp.support.model.container.Container;
import org.jupnp.support.model.item.ImageItem;
import org.jupnp.util.MimeType;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import app.cursor.InflatingCursorAdapter;
import app.dlna.core.model.DlnaItem;
import app.dlna.core.server.ContentEntry;
import app.dlna.core.server.ContentRegistry;
import app.dlna.core.server.LocalServer;
import lib.net.http.server.Filter;
import lib.net.http.server.HttpExchange;

/** The phone's MediaServer: Browse of the content tree, and its HTTP server serving a byte range or 404. */
@RunWith(RobolectricTestRunner.class)
public class LocalServerTest {
    @Test
    public void browseListsTreeAndServerServesRanges() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AndroidUpnpServiceImpl service = Robolectric.setupService(AndroidUpnpServiceImpl.class);
        AndroidUpnpService upnp = (AndroidUpnpService) service.onBind(null);
        LocalServer server = new LocalServer(app);
        try {
            File photo = File.createTempFile("photo", ".png");
            // Each byte equals its index, so the range 2-5 must return exactly 2, 3, 4, 5.
            Files.write(photo.toPath(), new byte[]{0, 1, 2, 3, 4, 5, 6, 7, 8, 9});
            // The registry is static; clearing it removes containers left by earlier tests, so
            // container 3 is the root's only child.
            ContentRegistry.reset();
            // Id 3 with parent 0, the root's id, so browsing 0 lists this container.
            Container images = new Container("3", "0", "Images", "GNaP MediaServer", new DIDLObject.Class("object.container"), 0);
            ContentRegistry.getRoot().getContainer().addContainer(images);
            // Registration lets a Browse of id 3 find the container and its items.
            ContentRegistry.register("3", new ContentEntry("3", images));
            images.addItem(new ImageItem("image-item-1", "3", "Photo", "unkown",
                    new Res(new MimeType("image", "png", Collections.emptyMap()), 10L, "http://" + server.getAddress() + photo.getPath())));

            org.jupnp.model.meta.Service directory = server.getDevice().findService(new UDAServiceType("ContentDirectory"));
            ArrayList<DIDLContent> out = new ArrayList<>();
            // Each get() waits for the action, so out.get(0) holds the root's children and
            // out.get(1) holds the children of 3.
            upnp.getControlPoint().execute(browse(directory, "0", out)).get();
            assertEquals("Images", out.get(0).getContainers().get(0).getTitle());
            upnp.getControlPoint().execute(browse(directory, "3", out)).get();
            DlnaItem item = new DlnaItem(out.get(1).getItems().get(0), directory);
            assertEquals("image-item-1", item.getId());

            // resolve() gives the item's URL. Content-Range reports start-end/total, here bytes 2
            // to 5 of 10.
            HttpURLConnection c = (HttpURLConnection) new URL(item.resolve() + "?ssrc=1").openConnection();
            c.setRequestProperty("Range", "bytes=2-5");
            assertEquals(206, c.getResponseCode());
            assertEquals("bytes 2-5/10", c.getHeaderField("Content-Range"));
            assertArrayEquals(new byte[]{2, 3, 4, 5}, c.getInputStream().readAllBytes());
            HttpURLConnection missing = (HttpURLConnection) new URL("http://" + server.getAddress() + "/video-item-404").openConnection();
            // An id that was never registered gets 404.
            assertEquals(404, missing.getResponseCode());
        } finally {
            server.stop();
            service.onDestroy();
        }
    }

    @Test
    public void filterChainRunsEachFilterThenTheHandler() throws Exception {
        List<String> calls = new ArrayList<>();
        Filter filter = new Filter() {
            @Override
            public void doFilter(HttpExchange exchange, Chain chain) throws IOException {
                calls.add("filter");
                chain.doFilter(exchange);
            }
        };
        // The filter calls chain.doFilter, which hands control to the handler, so calls records
        // filter before handler. The null exchange works because neither one reads it.
        new Filter.Chain(Collections.singletonList(filter), exchange -> calls.add("handler")).doFilter(null);
        assertEquals(Arrays.asList("filter", "handler"), calls);
    }

    @Test
    public void cursorAdapterShowsTheGivenCursorsRows() {
        MatrixCursor rows = new MatrixCursor(new String[]{"_id"});
        rows.addRow(new Object[]{1});
        // bindView is empty because only getCount is checked, and the count follows the cursor's
        // single row.
        InflatingCursorAdapter adapter = new InflatingCursorAdapter(RuntimeEnvironment.getApplication(), android.R.layout.simple_list_item_1, rows, false) {
            @Override
            public void bindView(View view, Context context, Cursor cursor) {
            }
        };
        assertEquals(1, adapter.getCount());
    }

    /**
     * A failed browse reaches only the empty failure method and adds nothing to out, so a later
     * out.get fails with an index error rather than a clear message.
     */
    private static Browse browse(org.jupnp.model.meta.Service directory, String id, ArrayList<DIDLContent> out) {
        return new Browse(directory, id, BrowseFlag.DIRECT_CHILDREN) {
            @Override
            public void received(ActionInvocation invocation, DIDLContent didl) {
                out.add(didl);
            }

            @Override
            public void updateStatus(Status status) {
            }

            @Override
            public void failure(ActionInvocation invocation, UpnpResponse response, String msg) {
            }
        };
    }
}
