package GaldeTor;

import java.util.Enumeration;
import java.util.Vector;

/**
 * Builds a tree of JSON nodes from XPath-style paths.
 */
public class XPathBuilder
{
  /**
   * Top-level nodes, one for each distinct root name, written out in insertion order.
   */
  private Vector nodes;
  /**
   * Cursor for the path being added. It is null between calls, so each new path starts its lookup
   * at the root list.
   */
  private JsonTreeNode currentNode;
  protected boolean escapeValues=false;
  protected boolean rowMode=false;
  protected boolean indent=true;

  /**
   * Creates an empty builder.
   */
  public XPathBuilder()
  {
    nodes = new Vector();
  }


  /**
   * Optional, preset builder with paths and values. Paths and values MUST match, 1 for 1, positionally.
   */
  public XPathBuilder(Vector paths, Vector values)
  {
    nodes = new Vector();
    // When the sizes differ, the builder stays empty.
    if (paths.size() != values.size())
      return;

    for (int i = 0; i < paths.size(); i++)
    {
      try
      {
        // Null paths and values become "". A path that fails is skipped, and the rest are still
        // added.
        addPath(ExceptionFormatter.defaultIfNull((String)paths.get(i),""), ExceptionFormatter.defaultIfNull((String)values.get(i),""));
      }
      catch (Exception e)
      {
        continue;
      }
    }
  }

  /**
   *  If true, values are escaped ie <>& transposed with &lt; etc.
   */
  public void setEscapeValues(boolean v)
  {
    this.escapeValues = v;
  }

  /**
   *  If true, we will represent repeating elements with Row elements
   */

  public void setRowMode(boolean b)
  {
    rowMode = b;
  }

  /**
   * Indent flag passed to the node writer.
   */

  public void setIndent(boolean i)
  {
    indent = i;
  }

  /**
   * Input path to be added.  If value is blank, it's a node, else it's a element
   *
   * @param path  Formatted as X path. ie: /table/cols/col[1]/name
   *
   * @throws OpException
   */
  public void addPath(String path)
      throws OpException
  {
    addPath(path, "", JsonTreeNode.TYPE_STRING);
  }

  /**
   * Input path to be added.  If value is blank, it's a node, else it's a element
   *
   * @param path  Formatted as X path. ie: /table/cols/col[1]/name
   *
   * @param value  Value of the column, if there is one.
   *
   * @throws OpException
   */
  public void addPath(String path, String value)
      throws OpException
  {
    addPath(path, value, JsonTreeNode.TYPE_STRING);
  }

  /**
   * Input path to be added.  If value is blank, it's a node, else it's a element
   *
   * @param value Value of the column, if there is one.
   *
   * @param path  Formatted as X path. ie: /table/cols/col[1]/name
   *
   * @param type see JsonTreeNode constants.
   *
   * @throws OpException
   */
  public void addPath(String path, String value, int type)
      throws OpException
  {
    addPath(path, value, type, true);
  }

  /**
   * Returns the number inside the first [...], or 0 when there is none. For example, "col[2]"
   * gives 2. A non-numeric predicate raises OpException.
   */
  private int parseIndex(String elem)
      throws OpException
  {
    int st = elem.indexOf('[');
    int end = elem.indexOf(']');
    String theIndex = "0";

    if (st >= 0 && end >= 0)
      theIndex = elem.substring(st + 1, end);

    try
    {
      return ExceptionFormatter.toInt(theIndex);
    }
    catch (Exception ex)
    {
      throw new OpException("JsonWriter Error", "Illegal XPath, predicate only supports indicies. XPath=" + elem);
    }
  }

  private String escapeIfNeeded(String val)
  {
    if (val == null)
      return val;

    if (escapeValues)
      return ExceptionFormatter.escapeXml(val);
    else
      return val;
  }

  /**
   * Input path to be added.  If value is blank, it's a node, else it's a element
   *
   * @param path  Formatted as X path. ie: /table/cols/col[1]/name
   *
   * @throws OpException
   */
  public void addPath(String path, String value, int type, boolean overrideSingle)
      throws OpException
  {
    try
    {
      // Empty segments, such as the one before a leading '/', are skipped in the loop.
      String[] pathElements = ExceptionFormatter.split(path, false, '/');

      String val = value;
      // Only string values are escaped. Object values are trimmed, and other types are kept as
      // given.
      if (ExceptionFormatter.isNullOrEmpty(val) == false)
      {

        if (type != JsonTreeNode.TYPE_STRING)
        {
          if (type == JsonTreeNode.TYPE_OBJECT)
            val = val.trim();
        }
        else
          val = this.escapeIfNeeded(value);

      }

      for (int i = 0; i < pathElements.length; i++)
      {
        String elem = pathElements[i];

        // Do not process this element.
        if (elem.equals(""))
          continue;

        boolean lastEl = (i == pathElements.length - 1);

        String elemName = stripPredicate(elem);

        int reqIndex = 0;
        // A '[' at position 0 is not read as a predicate, so the index stays 0.
        if (elem.indexOf('[') > 0)
          reqIndex = parseIndex(elem);

        if (currentNode == null)
        {
          Enumeration enums = nodes.elements();

          while (enums.hasMoreElements())
          {
            JsonTreeNode node = (JsonTreeNode)enums.nextElement();

            if (node.getName().equals(elemName))
            {
              currentNode = node;
              break;
            }
          }

          if (currentNode == null)
          {
            // A new root node takes the value only when it is the last segment. Otherwise its type
            // is inferred in row mode from whether the next segment is "Row".
            currentNode = new JsonTreeNode(elemName, "");

            if (lastEl)
            {
              if (type == JsonTreeNode.TYPE_ARRAY && val != null)
              {
                JsonTreeNode leaf = new JsonTreeNode("", val);
                currentNode.addChild(leaf);
              }
              else
                currentNode.setValue(val);

              currentNode.setType(type);
            }
            else if (rowMode && type <= JsonTreeNode.TYPE_STRING)
            {
              if (stripPredicate(pathElements[i + 1]).equals("Row"))
                currentNode.setType(JsonTreeNode.TYPE_ARRAY);
              else
                currentNode.setType(JsonTreeNode.TYPE_OBJECT);
            }

            nodes.add(currentNode);
            continue;
          }
          else // Root node already exists..
          {
            // An indexed array path on an existing root appends a value. The value is wrapped in a
            // "Row" node when the root already holds rows.
            if (type == JsonTreeNode.TYPE_ARRAY && reqIndex > 0)
            {
              JsonTreeNode tab = new JsonTreeNode("", val);

              // We are adding additional rows, we must add row parents to fulfill Json Well Formed
              if (currentNode.getChildren().size() > 0 && currentNode.getChild(0).getName().equals("Row"))
              {
                JsonTreeNode rowTab = new JsonTreeNode("Row", "", JsonTreeNode.TYPE_ARRAY);
                rowTab.addChild(tab);
                currentNode.addChild(rowTab);
              }
              else
                currentNode.addChild(tab);
              continue;
            }
            else if (lastEl && type > JsonTreeNode.TYPE_STRING)
              currentNode.setType(type);

            continue;
          }
        }

        boolean existingNode = false;
        int addedNodes = -1;
        int idx = -1;

        // Find the child with this name and count how many of its occurrences were passed.
        for (int j = 0; addedNodes < reqIndex && j < currentNode.getChildren().size(); j++)
        {
          if (currentNode.getChild(j).getName().equals(elemName))
          {
            existingNode = true;
            idx = j;

            // For a repeating last element, the count is taken from the values it already holds.
            if (lastEl && ((type == JsonTreeNode.TYPE_ARRAY && !elemName.equals("Row")) || (rowMode && currentNode.getChild(j).getType() == JsonTreeNode.TYPE_ARRAY)))
              addedNodes = currentNode.getChild(j).getChildren().size() - 1;
            else
              addedNodes++;
          }
        }

        if (rowMode)
        {
          if (existingNode == false)
          {
            JsonTreeNode tab = new JsonTreeNode(elemName, (lastEl) ? val : "", type);

            // first attribute with children present.
            if (currentNode.getName().equals("Row"))
              currentNode.setType(JsonTreeNode.TYPE_OBJECT);

            currentNode.addChild(tab);
            currentNode = tab;
          }
          else if (addedNodes == reqIndex) // elements match their indicies
          {
            if (lastEl)
            {
              currentNode = currentNode.getChild(idx);
              currentNode.setValue(val);
            }
            else
              currentNode = currentNode.getChild(idx);

          }
          else if (idx >= 0 && idx < currentNode.getChildren().size())
          {
            JsonTreeNode tab = currentNode.getChild(idx);

            if (lastEl)
            {
              // Appending a repeating element to an existing element, create new Node
              // containing the existing info and place value into a row element
              if (tab.getChildren().size() == 0 && tab.getType() != JsonTreeNode.TYPE_ARRAY)
              {
                JsonTreeNode newTab = new JsonTreeNode("", tab.getValue(), tab.getType());
                tab.setValue("");
                tab.setType(JsonTreeNode.TYPE_ARRAY);
                tab.addChild(newTab);
              }

              // add new value to repeating element.
              if (!tab.getChild(0).getName().equals("Row"))
                tab.addChild(new JsonTreeNode("", val, type));
            }
            else
            {
              if (elemName.equals("Row"))
              {
                JsonTreeNode rowTab = new JsonTreeNode("Row", "", type < JsonTreeNode.TYPE_OBJECT ? JsonTreeNode.TYPE_OBJECT : type);
                if (lastEl)
                  rowTab.addChild(new JsonTreeNode("", val, type));
                currentNode.addChild(rowTab);
                currentNode = rowTab;
              }
              else
              {
                if (tab.getChild(0).getName().equals("Row") == false)
                {
                  // The existing children are moved into a first Row, and a second Row is opened
                  // for the new attributes.
                  JsonTreeNode iTab = new JsonTreeNode("Row", JsonTreeNode.TYPE_OBJECT, new Vector(tab.getChildren()));
                  tab.clearChildren();
                  tab.setType(JsonTreeNode.TYPE_ARRAY);
                  tab.addChild(iTab);
                  // Make another row element with the new attributes.
                  iTab = new JsonTreeNode("Row", "", JsonTreeNode.TYPE_OBJECT);
                  tab.addChild(iTab);
                  currentNode = iTab;

                }
                else if (reqIndex == tab.getChildren().size())
                {
                  // Add new Row.
                  JsonTreeNode iTab = new JsonTreeNode("Row", "", JsonTreeNode.TYPE_ARRAY);
                  tab.addChild(iTab);
                  currentNode = iTab;
                }
                else
                  currentNode = tab.getChild(tab.getChildren().size() - 1);
              }
            }
          }
          else
            throw new OpException("Invalid Xpath", "XPath index is invalid.  You have skipped a repeated element.");
        }
        else
        {
          if (existingNode == false)
          {
             JsonTreeNode tab = null;

             // Last element of a repeating column that has a value.
             if (lastEl && type == JsonTreeNode.TYPE_ARRAY && val != null)
             {
                // The parent now holds child elements.
                currentNode.setType(JsonTreeNode.TYPE_OBJECT);
                if (overrideSingle == false && ExceptionFormatter.isNullOrEmpty(val) == false)
                   tab = new JsonTreeNode(elemName,val,type);
                else
                {
                   tab = new JsonTreeNode(elemName,"",type);
                   JsonTreeNode leaf = new JsonTreeNode("",val);
                   tab.addChild(leaf);
                }
             }
             else if (elemName.equals("Row"))
             {
                 for (int j = 0; j < currentNode.getChildren().size(); j++)
                 {
                    // First time we add a row, force all pre-existing children to row format as well.
                    if (currentNode.getChild(j).getName().equals("Row") == false)
                    {
                    	JsonTreeNode child = currentNode.getChild(j);
                    	JsonTreeNode theKid = new JsonTreeNode(child.getName(), child.getValue(), child.getType());
                    	child.setName("Row");
                    	child.setValue("");

             			child.setType(JsonTreeNode.TYPE_ARRAY);
                        child.addChild(theKid);
                    }
                 }

            	 if (currentNode.getType() == JsonTreeNode.TYPE_OBJECT)
                     currentNode.setType(JsonTreeNode.TYPE_ARRAY);

            	tab = new JsonTreeNode(elemName, (lastEl) ? val : "", (type < JsonTreeNode.TYPE_OBJECT) ? JsonTreeNode.TYPE_OBJECT : type);
            	// Add first row, all previous column attributes as well
            	// need conversion as row.
            }
            else
            {
                if (lastEl == false)
				{
				     // first attribute with children present.
				     if (currentNode.getName().equals("Row"))
                	   currentNode.setType(JsonTreeNode.TYPE_OBJECT);
				     tab = new JsonTreeNode(elemName,"",JsonTreeNode.TYPE_OBJECT);
				}
				else
				{
				     if (type == JsonTreeNode.TYPE_ARRAY)
				       currentNode.setType(JsonTreeNode.TYPE_OBJECT);
				     tab = new JsonTreeNode(elemName,val,type);
				}
			}

            currentNode.addChild(tab);
            currentNode = tab;
          }
          else if (addedNodes == reqIndex)
          {
            if (lastEl)
            {
              currentNode = currentNode.getChild(idx);
              currentNode.setValue(val);
            }
            else
              currentNode = currentNode.getChild(idx);
          }
          else if (addedNodes == (reqIndex - 1))
          {
             JsonTreeNode tab = currentNode.getChild(idx);

             if (elemName.equals("Row"))
             {
            	JsonTreeNode iTab = new JsonTreeNode("Row", "", type < JsonTreeNode.TYPE_OBJECT ? JsonTreeNode.TYPE_OBJECT : type);

			  if (lastEl)
				iTab.addChild(new JsonTreeNode("", val, type));

         	  currentNode.addChild(iTab);
	          currentNode = iTab;
             }
             else
             {
                if (lastEl && type == JsonTreeNode.TYPE_ARRAY)
                {
                    JsonTreeNode oldTab = currentNode.getChild(idx);
                    JsonTreeNode newTab = null;

                    if (oldTab.getChildren().size() > 0 && oldTab.getChild(0).getName().equals("Row"))
    				{
    				   newTab = new JsonTreeNode("Row", "", JsonTreeNode.TYPE_ARRAY);
    				   newTab.addChild(new JsonTreeNode("", val));
    				}
    				else
    				   newTab = new JsonTreeNode("", val);

                    currentNode.getChild(idx).addChild(newTab);
                }
                // Appending to a detached element, create new Node
                // containing the existing info and place value into a row element
                else if (lastEl && tab.getChildren().size() == 0 && tab.getType() != JsonTreeNode.TYPE_ARRAY)
                {
			  	   // need a row element
			  	   JsonTreeNode newTab = new JsonTreeNode("", tab.getValue(), tab.getType());
                   tab.setValue("");
                   tab.setType(JsonTreeNode.TYPE_ARRAY);
			  	   tab.addChild(newTab);

				  // add new value to repeating element.
				  tab.addChild(new JsonTreeNode("",val, type));
                }
                else
                {
				  tab = new JsonTreeNode(elemName,val,type);
			  	  currentNode.addChild(tab);
                  currentNode = tab;
                }
			 }
		  }
          else
          {
            // The index is beyond the next free slot. Only a last segment is allowed through, and
            // it just retypes the node found.
            if (lastEl == false)
		      throw new OpException("Invalid Xpath", "XPath index is invalid.  You have skipped a repeated element.");

            currentNode = currentNode.getChild(idx);
            currentNode.setType(type);
          }
	    }
	  }

      // Resets the cursor so the next addPath starts from the roots.
      currentNode = null;
 	}
    catch (OpException ex)
    {
      currentNode = null;
      // Parse errors are reported as ProcessingException with the OpException description.
      throw new ProcessingException("Error adding XPath: " + ex.getDescription());
    }
  }

  private String stripPredicate(String elem)
  {
    int bra = elem.indexOf('[');

    if (bra >= 0)
      return elem.substring(0, bra);

    return elem;
  }

  public String toString()
  {
    StringBuilder sb = new StringBuilder();

    for (int i = 0; i < nodes.size(); i++)
    {
      JsonTreeNode t = (JsonTreeNode) nodes.get(i);
      t.toJson("", sb, indent);
    }

    // A document with only an empty array or object is returned as "".
    if (sb.toString().equals("[]") || sb.toString().equals("{}"))
      return "";

    return sb.toString();
  }

  public static void main(String[] args)
  {
    try
    {
      XPathBuilder xb = new XPathBuilder();
      xb.addPath("/prim", "", JsonTreeNode.TYPE_STRING);
      System.out.println(xb.toString());
    }
    catch (OpException ex)
    {
      System.out.println(ex.getDescription());
    }


  }

}
