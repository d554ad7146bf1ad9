package GaldeTor;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.Vector;

/**
 * Writer for RSS or Atom item nodes
 */
class RssItemWriter extends FeedWriter {

    /**
     * The entries are prefixes, not exact names. isKnownElement matches names that start with one
     * of them.
     */
    protected Vector tagNames = new Vector();

    RssItemWriter() {
        tagNames.add("rss:title");
        tagNames.add("rss:description");
        tagNames.add("atom:content");
        tagNames.add("atom:title");
    }

    // feed element names
    @Override
    protected String getItemElement() {
        return "item";
    }

    @Override
    protected String getRootElement() {
        return "rss";
    }

    @Override
    protected void writeItem(OutputStreamWriter os) throws OpException, IOException {
        SchemaAttributes col = getCurrentRow().getAttributes();
        String description = col.getAttribute("rss:description");
        String title = col.getAttribute("rss:title");

        // atom feed
        if (description == null || description.equals("")) {
            description = col.getAttribute("atom:content");
        }

        // fall back to full text
        if (description == null || description.equals("")) {
            description = content.toString();
        }

        // validate title
        if (title == null || title.equals("")) {
            title = col.getAttribute("atom:title");
        }
        if (title == null || title.equals("")) {
            title = "Untitled Item";
        }

        // prepare basic nodes of a feed
        StringBuffer buf = new StringBuffer();
        appendElement(buf, "title", title);
        appendElement(buf, "description", description);

        // write to stream
        os.write(buf.toString());
    }

    @Override
    protected boolean isKnownElement(String name) {
        for (int i = 0; i < tagNames.size(); i++) {
            // This is a prefix match, so a name like rss:titleExtra is also known.
            if (name.startsWith((String) tagNames.get(i))) {
                return true;
            }
        }
        return false;
    }
}
