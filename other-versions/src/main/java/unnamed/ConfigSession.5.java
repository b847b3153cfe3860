/*
 * Parses server-delivered XML into static client settings and builds group and contact structures
 * from coded token streams. parseConfig strips any leading XML declaration and then goes one of
 * two ways. In the full mode it gathers seven configuration sections, each with its version, hands
 * them to applyServerConfig, and only then reads values back through getServerValue into the
 * static fields. In the other mode it only takes the user URI and derives userId and clientId from
 * it. parseGroups turns decoder tokens into GroupInfo entries. parseContacts builds groups,
 * members and a membership matrix, and records local names in the shared static buddyIndex, which
 * it also reads at its end.
 */
package unnamed;
import java.io.InputStreamReader;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Most settings live in public static fields, so every instance and caller shares the values
 * written by the most recent parseConfig run.
 */
public final class ConfigSession implements MessageCallback, Runnable
{
    public ComponentListener listener;
    public long sequence;
    public static String separator = "\u007F";
    public static byte defaultLevel = 0;
    public static byte stateReady = 1;
    public static String myNumber;
    /**
     * serverUri and applicationsUri are set only in the full-configuration branch, and userId only
     * in the results branch.
     */
    public static String serverUri, userId, applicationsUri;
    public static String mobileNo;
    public static String localUser;
    public static String registerUrl, loginUrl;
    public static String serviceNumber;
    private StringBuffer amrParams = null;

    public static String serverHost;
    public static String clientId;
    /**
     * Maps a member URI to its local name, or to "" when none was given. It is static and only
     * added to here, so entries from earlier parseContacts calls are still present in later ones.
     */
    public static Hashtable buddyIndex = new Hashtable();
    
    private static String[] cachedConfigUrls;
    private static String[] cachedNames;
    
	// With is_AMR set, reads the full client configuration; otherwise only the user's URI from a "results" document.
	public final void parseConfig(String type, boolean is_AMR) throws Exception
	{
		int result = 0;
		String openTag = "?>";
		String urlResponse = type;
		// Everything up to and including the first "?>" is dropped, so "<?xml
		// version='1.0'?><config>" is parsed as "<config>". Without a declaration the whole text
		// is parsed.
		if ((result = urlResponse.indexOf(openTag)) >= 0)
		{
			urlResponse = urlResponse.substring(result + openTag.length());
		}

		InputStreamReader inputReader = StringUtil.openReader(urlResponse, HttpTask.encoding);
		Position xp = new Position();
		xp.parse(inputReader);
		new StringBuffer().append("HttpHandlerNew._enc==")
		    .append(HttpTask.encoding).toString();
		// Moves to the first event so that xp.name is defined before either branch tests it.
		xp.nextEvent();

		if(is_AMR){
			// Everything before the config element is skipped; the section loop below starts from
			// inside it.
			while(!xp.name.equals("config")){
				result = xp.next();
			}
			// mobileNo is overwritten only when the attribute is present; otherwise the value from
			// an earlier run stays.
			if(xp.getAttribute("", "mobile-no") != null){
				mobileNo = xp.getAttribute("", "mobile-no");
				new StringBuffer().append("真实手机号:").append(mobileNo).toString();
			}else{
				new StringBuffer().append("无法拿到真实手机号").append(mobileNo).toString();
			}
			
			// Slots 0 to 6 hold the versions of client, servers, service-no, parameters, hints,
			// client-config and http-applications. A section missing from the document keeps the
			// version read here, or null when a fresh array was made.
			String[] newVersion = readConfigUrls((byte)1);
			if(newVersion == null){
				newVersion = new String[7];
			}
			// Any section absent from the document leaves its array null, and it is passed to
			// applyServerConfig as null.
			String[] client = null, servers = null, serviceNo = null;
			String[] parameters = null, hints = null, clientConfig = null;
			String[] applications = null;
			// 2 marks a start tag, 3 an end tag
			while ((result = xp.next()) == 2)
	        {
	            // Each section has its own inner loop that consumes events until that section's
	            // end tag, so the outer next() then lands on the following sibling.
	            if (xp.name.equals("client"))
	            {
	            	newVersion[0] = xp.getAttribute("", "version");
	            	client = new String[4];
	            	// The inner loop also stops when nextEvent returns 0 or less, which means a
	            	// truncated section ends without its break.
	            	while ((result = xp.nextEvent())>0)
	                {
	                	String tagName = xp.name;
	                    if (result == 2)
	                    {
	                    	if (tagName.equals("compatible"))
	                    		client[0] = xp.readText();
	                    	else if (tagName.equals("date"))
	                    		client[1] = xp.readText();
	                    	else if (tagName.equals("install-uri"))
	                    	{
	                    		client[2] = xp.getAttribute("", "size");
	                    		client[3] = xp.readText();
	                    	}
	                    }
	                    else if (result == 3)
	                    {
	                    	if (tagName.equals("client"))
	                    	{
		                		break;
	                    	}
	                    }
	                }
	            }
	            else if (xp.name.equals("servers"))
	            {
	            	newVersion[1] = xp.getAttribute("", "version");
	            	servers = new String[10];
	            	while ((result = xp.nextEvent())>0)
	                {
	                	String tagName = xp.name;
	                    if (result == 2)
	                    {
	                    	// these addresses get "http" in place of their first four characters
	                    	if (tagName.equals("apply-sub-service"))
	                    		servers[0] = "http" + xp.readText().substring(4);
	                    	else if (tagName.equals("get-general-info"))
	                    		servers[1] = "http" + xp.readText().substring(4);
	                    	else if (tagName.equals("get-svc-order-status"))
	                    		servers[2] = "http" + xp.readText().substring(4);
	                    	else if (tagName.equals("get-system-status"))
	                    		servers[3] = "http" + xp.readText().substring(4);
	                    	else if (tagName.equals("get-uri"))
	                    		servers[4] = "http" + xp.readText().substring(4);
	                    	else if (tagName.equals("sipc-proxy"))
	                    		servers[5] = xp.readText();
	                    	else if (tagName.equals("wap-client-sign-in"))
	                    		servers[6] = "http" + xp.readText().substring(4);
	                    	else if (tagName.equals("sub-service"))
	                    		servers[7] = "http" + xp.readText().substring(4);
	                    	else if (tagName.equals("group-category"))
	                    		servers[8] = "http" + xp.readText().substring(4);
	                    	else if (tagName.equals("smartphone-adapter"))
	                    		servers[9] = "socket://" + xp.readText();
	                    }
	                    else if (result == 3)
	                    {
	                    	if (tagName.equals("servers"))
	                    	{
		                		break;
	                    	}
	                    }
	                }
	            }
	            else if (xp.name.equals("service-no"))
	            {
	            	newVersion[2] = xp.getAttribute("", "version");
	            	serviceNo = new String[4];
	            	while ((result = xp.nextEvent())>0)
	                {
	                	String tagName = xp.name;
	                    if (result == 2)
	                    {
	                    	if (tagName.equals("help-desk"))
	                    		serviceNo[0] = xp.readText();
	                    	else if (tagName.equals("ivr"))
	                    		serviceNo[1] = xp.readText();
	                    	else if (tagName.equals("rbt"))
	                    		serviceNo[2] = xp.readText();
	                    	else if (tagName.equals("sms"))
	                    		serviceNo[3] = xp.readText();
	                    }
	                    else if (result == 3)
	                    {
	                    	if (tagName.equals("service-no"))
	                    	{
		                		break;
	                    	}
	                    }
	                }
	            }
	            else if (xp.name.equals("parameters"))
	            {
	            	newVersion[3] = xp.getAttribute("", "version");
	            	// Each recognised child tag fills a fixed slot, so a parameter missing from
	            	// the document stays null in its slot.
	            	parameters = new String[15];
	            	while ((result = xp.nextEvent())>0)
	                {
	                	String tagName = xp.name;
	                    if (result == 2)
	                    {
	                    	if (tagName.equals("batch-sms-max-receivers"))
	                    		parameters[0] = xp.readText();
	                    	else if (tagName.equals("ivr-invite-timeout"))
	                    		parameters[1] = xp.readText();
	                    	else if (tagName.equals("max-ivr-participants"))
	                    		parameters[2] = xp.readText();
	                    	else if (tagName.equals("max-msg-convert-sms"))
	                    		parameters[3] = xp.readText();
	                    	else if (tagName.equals("max-msg-length"))
	                    		parameters[4] = xp.readText();
	                    	else if (tagName.equals("max-sms-length"))
	                    		parameters[5] = xp.readText();
	                    	else if (tagName.equals("max-sms-unicode"))
	                    		parameters[6] = xp.readText();
	                    	else if (tagName.equals("single-sms-max-length"))
	                    		parameters[7] = xp.readText();
	                    	else if (tagName.equals("max-blacklist"))
	                    		parameters[8] = xp.readText();
	                    	else if (tagName.equals("max-buddies"))
	                    		parameters[9] = xp.readText();
	                    	else if (tagName.equals("max-buddy-list"))
	                    		parameters[10] = xp.readText();
	                    	else if (tagName.equals("max-chat-buddies"))
	                    		parameters[11] = xp.readText();
	                    	else if (tagName.equals("max-voice-clip-size"))
	                    		parameters[12] = xp.readText();
	                    	else if (tagName.equals("voice-clip-encoding"))
	                    		parameters[13] = xp.readText();
	                    	else if (tagName.equals("groupcategory-version"))
	                    		parameters[14] = xp.readText();
	                    }
	                    else if (result == 3)
	                    {
	                    	if (tagName.equals("parameters"))
	                    	{
		                		break;
	                    	}
	                    }
	                }
	            }
	            else if (xp.name.equals("hints"))
	            {
	            	newVersion[4] = xp.getAttribute("", "version");
	            	hints = new String[7];
	            	while ((result = xp.nextEvent())>0)
	                {
	                	String tagName = xp.name;
	                    if (result == 2)
	                    {
	                    	if (tagName.equals("i-not-log-on"))
	                    		hints[0] = xp.readText();
	                    	else if (tagName.equals("i-not-online"))
	                    		hints[1] = xp.readText();
	                    	else if (tagName.equals("participants-not-online"))
	                    		hints[2] = xp.readText();
	                    	else if (tagName.equals("user-busy"))
	                    		hints[3] = xp.readText();
	                    	else if (tagName.equals("user-in-blacklist"))
	                    		hints[4] = xp.readText();
	                    	else if (tagName.equals("user-offline"))
	                    		hints[5] = xp.readText();
	                    	else if (tagName.equals("user-sms-status"))
	                    		hints[6] = xp.readText();
	                    }
	                    else if (result == 3)
	                    {
	                    	if (tagName.equals("hints"))
	                    	{
		                		break;
	                    	}
	                    }
	                }
	            }
	            else if (xp.name.equals("client-config"))
	            {
	            	newVersion[5] = xp.getAttribute("", "version");
	            	clientConfig = new String[3];
	            	while ((result = xp.nextEvent())>0)
	                {
	                	String tagName = xp.name;
	                    if (result == 2)
	                    {
	                    	// An item carries its data in key and value attributes. After reading
	                    	// it, next() plus expectTag require that its end tag comes right
	                    	// after, so an item with child content fails. Items with unknown keys
	                    	// still have their end tag consumed.
	                    	if (tagName.equals("item"))
	                    	{
		                    	if (xp.getAttribute("", "key")
		        	            	.equals("mobile-no-dist")){
	                    			clientConfig[0] = xp.getAttribute("", "value");
		                    		xp.next();
		                    		xp.expectTag(3, "", "item");
		                    	}
		        	            else if (xp.getAttribute("", "key")
			        	            	.equals("enable-search-service")){
		                    		clientConfig[1] = xp.getAttribute("", "value");
				                    xp.next();
				                    xp.expectTag(3, "", "item");
			        	        }
		        	            else if (xp.getAttribute("", "key")
				        	            	.equals("enable-addressbook")){
		                    		clientConfig[2] = xp.getAttribute("", "value");
					                xp.next();
					                xp.expectTag(3, "", "item");
				        	    }
		        	            else{
		        	            	xp.next();
		        	            	xp.expectTag(3, "", "item");
		        	            }
	                    	}
	                    }
	                    else if (result == 3)
	                    {
	                    	if (tagName.equals("client-config"))
	                    	{
		                		break;
	                    	}
	                    }
	                }
	            } else if (xp.name.equals("http-applications")) {
					newVersion[6] = xp.getAttribute("", "version");
					// Slots 1 and 5 keep their raw text, while the other URLs get the same "http"
					// prefix rewrite as the servers section.
					applications = new String[6];
					while ((result = xp.nextEvent()) > 0) {
						String tagName = xp.name;
						if (result == 2) {
							if (tagName.equals("phoenix-info-url"))
								applications[0] = "http" + xp.readText().substring(4);
							else if (tagName.equals("upload-share-content"))
								applications[1] = xp.readText();
							else if (tagName.equals("get-addressbook-config"))
								applications[2] = "http" + xp.readText().substring(4);
							else if (tagName.equals("get-addressbook-info"))
								applications[3] = "http" + xp.readText().substring(4);
							else if (tagName.equals("set-addressbook-info"))
								applications[4] = "http" + xp.readText().substring(4);
							else if (tagName.equals("addressbook-enable"))
								applications[5] = xp.readText();
						} else if (result == 3) {
							if (tagName.equals("http-applications")) {
								break;
							}
						}
					}
				} else{
	                // Any other top-level element goes to readText before the loop reads the next
	                // event.
	                xp.readText();
	            }
	        }
			// The getServerValue reads that follow rely on this call having stored the new
			// sections first.
			applyServerConfig(newVersion,mobileNo,client,servers,serviceNo,parameters,hints,clientConfig,applications);
			serverUri = getServerValue("server", (byte)1);
			getServerValue("server", (byte)2);
			getServerValue("server", (byte)4);
			serviceNumber = getServerValue("service_no", (byte)1);
			applicationsUri = getServerValue("applications", (byte)1);
			String proxyServer = getServerValue("server", (byte)5);
			serverHost = getServerValue("server", (byte)9);
			if (proxyServer != null && proxyServer.trim().length() > 0)
			{
				try
				{
					StringUtil.split(proxyServer, ":");
					int port = Integer.parseInt(StringUtil.split(proxyServer, ":")[1]);
				}
				catch (NumberFormatException e)
				{
					e.printStackTrace();
				}
			}
			else
			{
				throw new Exception("proxy error");
			}
			myNumber = getServerValue("server", (byte)6);
			registerUrl = getServerValue("server", (byte)7);
			loginUrl = getServerValue("server", (byte)8);
			// A failure in the timestamp data is printed and does not stop the rest of the
			// configuration from being applied.
			try{
				parseTimeStamps(getServerValue("client_config", (byte)0));
			}catch(Exception e){
				e.printStackTrace();
			}
			String tagstr = getServerValue("parameters", (byte)2);
			// A missing value or one outside the byte range makes Byte.parseByte throw
			// NumberFormatException. For example, "200" or null leaves Chat.tag at 8.
			try{
				Chat.tag = Byte.parseByte(tagstr);
			}catch(NumberFormatException e){
				Chat.tag = 8;
			}
			
		}else{
			// In this branch the document must contain a results element whose children are read
			// one level deep.
			while (!xp.name.equals("results"))
			{
				result = xp.next();
			}
			xp.expectTag(2, "", "results");

			while ((result = xp.next()) == 2)
	        {
	            if (xp.name.equals("uri"))
	            {
	            	xp.expectTag(2, "", "uri");
	        		// Both a uri element (value attribute) and a user element (uri attribute) set
	        		// localUser. If both appear, the later one decides localUser, userId and
	        		// clientId.
	        		localUser = xp.getAttribute("", "value");
		        	userId = StringUtil.getHost(localUser);
		        	clientId = StringUtil.getPath(localUser);
	            	xp.readText();
	            	xp.expectTag(3, "", "uri");
	            }else if (xp.name.equals("user")){
	            	xp.expectTag(2, "", "user");
	            	localUser = xp.getAttribute("", "uri");
		        	userId = StringUtil.getHost(localUser);
		        	clientId = StringUtil.getPath(localUser);

	            	xp.readText();
	            	xp.expectTag(3, "", "user");
	            }else{
	                xp.readText();
	            }
	        }
	        // The closing results tag is required once the first non-start event ends the child
	        // loop.
	        xp.expectTag(3, "", "results");
		}
	}
	
	/**
	 * groupListRsp.groups is assigned only when at least one entry was found; otherwise it keeps
	 * whatever it held before.
	 */
	private static void parseGroups(GroupListResponse groupListRsp, XmlDecoder xd){
		// Holds the two text values of the current entry. It is cleared after each entry so that
		// values never carry into the next one, and a repeated tag overwrites the earlier text.
		Hashtable props = new Hashtable();
		Vector v = new Vector();
		for (; xd.next();)
		{
	        if (xd.tagId != 225921)
	        {
	            if (xd.tagId == 225922)
	            {
			          props.put(new Integer(225922), xd.text);
	            }
	            else if (xd.tagId == 225923)
				{
	            	props.put(new Integer(225923), xd.text);
	            }
	        }

	        // a start token of tag 225989 closes one group entry
	        if (xd.tokenType == 2
	            && xd.tagId == 225989)
			{
				GroupInfo group = new GroupInfo();
				group.groupNumber = StringUtil.getValue(props, 225922);
				group.memberStatus = StringUtil.parseFlag(StringUtil.getValue(props, 225923));
 				
	            v.addElement(group);
	            props.clear();
			}
		}

		// Copies the entries from the vector into the array in the order they were collected.
		if (v.size() > 0)
		{
			groupListRsp.groups = new GroupInfo[v.size()];
			Enumeration e = v.elements();
			int n = 0;
			while (e.hasMoreElements())
			{
				groupListRsp.groups[n] = (GroupInfo) e.nextElement();
				n++;
			}
		}
	}

	/**
	 * Fills sc from decoder tokens. cv collects groups and mv collects members, and bv gets
	 * exactly one level list per member in the same order, so a bv index is also a member index.
	 * Entries under 211918 go only to buddyIndex and never become members.
	 */
	private void parseContacts(ConfigData sc, XmlDecoder xd)
	{
		new StringBuffer().append("===========NTF_ContactsList=============").append(xd.toString()).toString();
		Vector bv = new Vector();
		Vector cv = new Vector();
		Vector mv = new Vector();
		// Collects the attributes of the element being read and is cleared when that element's
		// type-2 token completes it.
		Hashtable record = new Hashtable();

		boolean isOwner = false, isOther = false;

		while (xd.next())
		{
			// token 3 carries an attribute of the element in lastTagId
			if (xd.tokenType == 3)
			{
	            if (xd.lastTagId == 211908)
	            {
	            	if (xd.tagId == 211841)
	            	{
	            		sc.title = xd.text;
	            	}
	            }
	            else if (xd.lastTagId == 211910)
				{
	            	if (xd.tagId == 211842)
		            {
	            		record.put("id", xd.text);
		            }
	            	else if (xd.tagId == 211843)
	            	{
	            		record.put("name", xd.text);
	            	}
	            }
	            else if (xd.lastTagId == 211912 || xd.lastTagId == 211914
	            		|| xd.lastTagId == 211916 || xd.lastTagId == 211918)
				{
					if (xd.tagId == 211844)
			        {
	        			record.put("uri", xd.text);
			        }
					else if (xd.tagId == 211845)
					{
						record.put("local-name", xd.text);
					}
					else if (xd.tagId == 211846)
					{
						record.put("buddy-lists", xd.text);
					}
					else if (xd.tagId == 211847)
					{
						record.put("relation-status", xd.text);
					}
	            }
			}
	        else if (xd.tokenType == 2)
			{
				// A type-2 token for lastTagId completes the record gathered from that element's
				// attributes.
				if (xd.lastTagId == 211910)
				{
					// The id must parse as a byte. A non-numeric id or one above 127 throws
					// NumberFormatException, which is not caught here.
					cv.addElement(new Contact2(Byte.parseByte((String) record.get("id")),
		                (String) record.get("name")));
	            
					record.clear();
				}
				else if (xd.lastTagId == 211918)
				{
					String lname = (String) record.get("local-name");
					buddyIndex.put((String) record.get("uri"), lname != null ? lname : "");
					record.clear();
				}
				else if (xd.lastTagId == 211912
	                || xd.lastTagId == 211914 
	                || xd.lastTagId == 211916)
	            {
					// relation-status defaults to -1 when absent. tc is 0, 1 or 2 by element type,
					// and 211916 members always get relation 1 whatever their record says.
					byte rel = -1, tc = -1;
	        		String sipUri = null, lname = null;
	        		
	        		if (record.containsKey("uri"))
	        			sipUri = (String) record.get("uri");
	        		if (record.containsKey("local-name"))
	        			lname = (String) record.get("local-name");
	        		
	                if (record.containsKey("relation-status"))
	                		rel = Byte.parseByte((String) record.get("relation-status"));
	                
					switch (xd.lastTagId)
					{
					case 211912:
						tc = 0;
						break;
					case 211914:
						tc = 1;
						break;
					case 211916:
						tc = 2;
						rel = 1;
						break;
					default: break;
					}
					
					mv.addElement(new Contact2(sipUri, null, lname, rel, tc));
					
					// Every 211916 member goes into group -1, and that group is added to cv only
					// once, on the first such member.
					if (xd.lastTagId == 211916)
					{
						if (!isOther)
						{
							isOther = true;
		        			cv.addElement(new Contact2((byte) -1,
		                        BuddyTree.groupLabels[0]));
						}
						bv.addElement(new byte[] { -1 });
					}
					else
	                {
	                	// parseLevels resolves the buddy-lists text against the groups collected
	                	// so far. An empty text or an empty result puts the member into group -2,
	                	// which is added once with groupLabels[5].
	                	String levels = (String) record.get("buddy-lists");
	                	boolean shouldCreateCustomGroup = false;
	                	byte[] i = null;
	        			if (levels.trim().length() != 0)
	        			{
	        				i = parseLevels(levels, cv);
	        				
	        				if (i != null && i.length > 0)
	        				{
	        					bv.addElement(i);
	        					shouldCreateCustomGroup = true;
	        				}
	        			}
	        			if (!shouldCreateCustomGroup)
	        			{
	        				if (!isOwner)
	        				{
	        					isOwner = true;
	        					cv.addElement(new Contact2((byte) -2,
	        		        		BuddyTree.groupLabels[5]));
	        				}
	        	    		bv.addElement(new byte[] { -2 });
	        			}
	                }
					record.clear();
				}
			}
		}
		
		// The order of items follows cv, so the special groups -1 and -2 sit wherever their first
		// member made them appear.
		sc.items = new Contact2[cv.size()];
		for (int i=0; i<sc.items.length; i++)
		{
			sc.items[i] = (Contact2) cv.elementAt(i);
		}
		
		// If two members share a URI, the later one replaces the earlier in cache while labels
		// still lists both.
		sc.cache = new Hashtable(mv.size());
		sc.labels = new String[mv.size()];
		
		for (int i=0; i<mv.size(); i++)
		{
			String uri = ((Contact2) mv.elementAt(i)).sipUri;

			sc.labels[i] = uri;

			sc.cache.put(uri, mv.elementAt(i));
		}
		// flags[group][member] says whether that member belongs to that group.
		sc.flags = new boolean[sc.items.length][mv.size()];

		// mark for each member the groups whose level appears in its level list
		for (int i=0; i<bv.size(); i++)
		{
			// For each level byte, the first group whose tc equals it is marked. For example,
			// member 3 with levels {2, 5} and groups with tc 2 at n=1 and tc 5 at n=4 sets
			// flags[1][3] and flags[4][3].
			byte[] levels = (byte[]) bv.elementAt(i);
			for (int j=0; j<levels.length; j++)
			{
				for (int n=0; n<sc.items.length; n++)
				{
					if (levels[j] == sc.items[n].tc)
					{
						sc.flags[n][i] = true;
						break;
					}
				}
			}
		}
		
		// For every URI in buddyIndex, including entries from earlier calls, matching chats are
		// hidden and a member with that URI is marked locked.
		Enumeration e = ConfigSession.buddyIndex.keys();
		while (e.hasMoreElements())
		{
			String key = (String) e.nextElement();
			Vector v;
			if ((v = ChatView.getInstance().findByKey(key, false)) != null)
			{
				for (int i=0; i<v.size(); i++)
				{
					Chat chat = (Chat) v.elementAt(i);
					chat.visible = false;
				}
			}
			if (sc.cache.containsKey(key))
				((Contact2) sc.cache.get(key)).isLocked = true;
		}
	}

	/**
	 * Collects the s and e attributes of each d element in document order, so <d s="10" e="20"/><d
	 * s="30" e="40"/> gives {10, 20, 30, 40}. Other tags are ignored.
	 */
	private static void parseTimeStamps(String sInput) throws Exception{
		
		int type;
		Vector v = new Vector(8);
		XmlTokenizer xt = new XmlTokenizer(sInput);
		while (xt.next())
		{  
			type = xt.kind;
			// kind 0 is a start tag
			if (type == 0)
			{
				if (xt.tagName.equals("d")){
					v.addElement(xt.getAttribute("s"));
					v.addElement(xt.getAttribute("e"));
				}
			}
		}
		// The new array replaces UiConstants.timestamps before any value is parsed. A missing or
		// non-numeric attribute throws NumberFormatException midway and leaves the remaining slots
		// at 0.
		UiConstants.timestamps = new long[v.size()];
		for (int i=0; i< UiConstants.timestamps.length; i++)
		{
			UiConstants.timestamps[i] = Long.parseLong((String) v.elementAt(i));
		}
	}
}
