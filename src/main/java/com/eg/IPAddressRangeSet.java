/*
 * Loads location ranges from an XML file and answers which location list an address falls in.
 * parseFile runs parseLocation on every location element and keeps the last bounds-less default
 * apart. It sorts the remaining ranges by order, then publishes them with a fresh timestamp.
 * refresh fills one static master instance. getThreadInstance returns an instance whose ranges,
 * default and timestamp are copied from the master whenever its own timestamp differs.
 * getGeoLocDetails tests the sorted ranges in order, then falls back to the default range, or to a
 * fixed unknown list before any load.
 */
package com.eg;

import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.xerces.jaxp.DocumentBuilderFactoryImpl;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class IPAddressRangeSet {
	private static final Pattern ipv4Matcher = Pattern
			.compile("[0-9]+\\.[0-9]+\\.[0-9]+\\.[0-9]+");
    
    /**
     * Exactly eight groups of one to four hex digits, with no "::" compression.
     */
    private static final Pattern IPV6_STD_PATTERN =
        Pattern.compile(
            "^(?:[0-9a-fA-F]{1,4}:){7}[0-9a-fA-F]{1,4}$");

    /**
     * A single "::" with optional colon-separated hex groups on each side, such as ::1 or fe80::1.
     * The total group count is not checked.
     */
    private static final Pattern IPV6_HEX_COMPRESSED_PATTERN =
        Pattern.compile(
            "^((?:[0-9A-Fa-f]{1,4}(?::[0-9A-Fa-f]{1,4})*)?)::((?:[0-9A-Fa-f]{1,4}(?::[0-9A-Fa-f]{1,4})*)?)$");

	private static final String UNKNOWN_STRING = "Unknown";
	private static final String NIL_STRING = "NIL";
	private static final String ZERO_STRING = "0.0";

	static final ThreadLocal threadLocalInstance = new ThreadLocal<>();
	static final IPAddressRangeSet masterCopy = new IPAddressRangeSet();
	/**
	 * Declared volatile. parseFile builds and sorts a local array before assigning it here, so a
	 * lookup reads either the old complete array or the new one.
	 */
	private volatile IPAddressRange[] ranges = null; // stays null until a file
														// has been parsed; lookups
														// then return the default
														// geo list

	private long lastModifiedTime;

	/**
	 * Comes from the last location parsed with is-default true and no network or bounds. It is
	 * null when there is none.
	 */
	private IPAddressRange defaultRange;

    /**
     * Result returned before any file has loaded. Its order is country, country code, region,
     * city, latitude, longitude and the is-default flag (true), matching the list parseLocation builds.
     */
    private static final ArrayList defaultGeoList = new ArrayList();
	static
        {
            defaultGeoList.add(UNKNOWN_STRING);
            defaultGeoList.add(NIL_STRING);
            defaultGeoList.add(UNKNOWN_STRING);
            defaultGeoList.add(UNKNOWN_STRING);
            defaultGeoList.add(ZERO_STRING);
            defaultGeoList.add(ZERO_STRING);
            defaultGeoList.add(Boolean.TRUE);
        }
        
	public static IPAddressRangeSet getMasterInstance() {
		return masterCopy;
	}

	/**
	 * A new instance starts with timestamp 0. After any load it differs from the master and copies
	 * the master's fields. Before any load both are 0, so ranges stays null and lookups return the
	 * default geo list.
	 */
	public static IPAddressRangeSet getThreadInstance() {
		IPAddressRangeSet ipRangeSet = (IPAddressRangeSet) threadLocalInstance.get();
		if (ipRangeSet == null) {
			ipRangeSet = new IPAddressRangeSet();
		}
		if (masterCopy.lastModifiedTime != ipRangeSet.lastModifiedTime) {
			// we need to refresh
			ipRangeSet.ranges = masterCopy.ranges;
			ipRangeSet.defaultRange = masterCopy.defaultRange;
			ipRangeSet.lastModifiedTime = masterCopy.lastModifiedTime;
		}
		return ipRangeSet;
	}

	public void refresh(String fileName) {
		parseFile(fileName);
	}

	/**
	 * Publishing happens only after a document exists. A failure to build the parser, open the
	 * file or parse it is logged and leaves the previous ranges and default in place.
	 */
	private void parseFile(String fileName) {
		Document document = null;
		DocumentBuilderFactory factory = new DocumentBuilderFactoryImpl();
                factory.setNamespaceAware(false);
                factory.setValidating(false);;
		// do not resolve external entities or DTDs
		try {
			// Turns off external entities and external DTD loading. If the parser rejects a
			// feature, parsing goes on with only a warning.
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		} catch (Exception e) {
			RumDataReceiver.logger.warn("Unable to disable external entities for the XML parser. ", e);
		}
		DocumentBuilder builder = null;
		try {
			builder = factory.newDocumentBuilder();
		} catch (Exception e) {
			RumDataReceiver.logger.error(
                                "DocumentBuilder cannot be created which satisfies the configuration requested. ",
                                e);
		}

		FileInputStream fis = null;
		try {
			fis = new FileInputStream(fileName);
			if (builder != null) {
				try {
					document = builder.parse(fis);
				} catch (Exception e) {
                                    RumDataReceiver.logger.error(
                                            new StringBuilder(
                                                    "Exception while parse the file: File Path:").append(
                                                    fileName).toString(), e);
				}
			} else {
				RumDataReceiver.logger
                                        .warn("DocumentBuilder is null. ");
			}
		} catch (Exception e) {
			// A failure to open the file is logged only at trace level.
			RumDataReceiver.logger.trace(
                                new StringBuilder("File not found. File Path: ")
                                        .append(fileName).toString(), e);
		} finally {
			if (fis != null) {
				try {
					fis.close();
				} catch (Exception e) {
					RumDataReceiver.logger.warn(new StringBuilder(
                                                "Not able to close the file.")
                                                .append(fileName).toString(), e);
				}
			}
		}
		if (document == null) {
				RumDataReceiver.logger.trace(
                                        new StringBuilder(
                                                "Document is not created for File Name: ")
                                                .append(fileName)
                                                .toString());
			return;
		}
		IPAddressRange localDefaultRange = null;
		// A HashSet is used with identity equality, so file order is lost; the ranges are sorted by
		// their order attribute below, lowest first.
		Set localRanges = new HashSet();
		// getElementsByTagName searches the whole document, so nested location elements are also
		// read.
		NodeList locations = document.getElementsByTagName("location");
		for (int i = 0; i < locations.getLength(); i++) {
			Node location = locations.item(i);
			IPAddressRange range = parseLocation((Element) location);
			if (range != null) {
				// isDefault() is true only for ranges made by createDefault. A bounded location
				// marked is-default therefore still joins the searchable list, while its location
				// list carries true.
				if (range.isDefault()) {
					localDefaultRange = range;
				} else {
					localRanges.add(range);
				}
			} else {
				RumDataReceiver.logger.warn(new StringBuilder(
                                        "Invalid location format: ").append(
                                        location).toString());
			}
		}
		IPAddressRange[] localRangesArray = (IPAddressRange[]) localRanges.toArray(new IPAddressRange[localRanges.size()]);
		// Ranges with no order attribute, or an unparsable one, keep order 0. Ties keep their
		// HashSet iteration order.
		Arrays.sort(localRangesArray, Comparator.comparingInt(IPAddressRange::getOrder));

		ranges = localRangesArray;
		defaultRange = localDefaultRange;
		// getThreadInstance compares against this timestamp to decide when to copy.
		lastModifiedTime = System.currentTimeMillis();
	}

        @SuppressWarnings("unchecked")
	private IPAddressRange parseLocation(Element locationElement) {
		String network = locationElement.getAttribute("network");
		String subnetMask = locationElement.getAttribute("subnet-mask");
		String firstIp = locationElement.getAttribute("start-ip-address");
		String lastIp = locationElement.getAttribute("end-ip-address");
		String orderString = locationElement.getAttribute("order");
		String isDefault = locationElement.getAttribute("is-default");

		// The network is rejected only when it is non-blank and matches neither the IPv4 nor the
		// IPv6 pattern.
		if (network != null
				&& network.trim().length() > 0
				&& !(isValidIpv4Address(network) || isValidIpv6Address(network))) {
					RumDataReceiver.logger
                                                        .warn(new StringBuilder(
                                                                        "Invalid network address configured in the local geo xml file. Netwrok Address is ")
                                                                        .append(network).toString());
					return null;
		}

		// Rejected when both bounds are non-blank and are neither both IPv4 nor both IPv6, so a
		// mixed pair fails. A blank bound skips this check and the bounds branch below.
		if (firstIp != null
				&& firstIp.trim().length() > 0
				&& lastIp != null
				&& lastIp.trim().length() > 0
				&& (!(isValidIpv4Address(firstIp) && isValidIpv4Address(lastIp)) 
								&& !(isValidIpv6Address(firstIp) && isValidIpv6Address(lastIp)))) {
					RumDataReceiver.logger
                                                .warn(new StringBuilder(
                                                                "Invalid firstIp [").append(firstIp)
                                                                .append("] or lastIp[").append(lastIp)
                                                                .append("] configured in the local geo xml file...").toString());
					return null;
		}

		ArrayList location = new ArrayList();
		String country = getTextForFirstElementByTagName(locationElement,
                        "country", null);
		String country_code = getTextForFirstElementByTagName(locationElement,
                        "country-code", null);
		String region = getTextForFirstElementByTagName(locationElement,
                        "region", null);
		String region_code = getTextForFirstElementByTagName(locationElement,
                        "region-code", null);
		String city = getTextForFirstElementByTagName(locationElement,
                        "city", null);
		// Missing coordinate tags default to "0", while the text fields default to null.
		String longitude = getTextForFirstElementByTagName(locationElement,
                        "longitude", "0");
		String latitude = getTextForFirstElementByTagName(locationElement,
                        "latitude", "0");

		location.add(country);
		location.add(country_code);
		location.add(region);
		location.add(city);
		location.add(latitude);
		location.add(longitude);
		location.add(Boolean.valueOf(getValidBoolean(isDefault, false)));

		
		IPAddressRange range = null;
		// Network plus mask takes precedence over explicit bounds, which take precedence over a
		// default. An IPv4 network expects a dotted mask, and any other network expects a CIDR
		// string. With none of these, null is returned and parseFile logs the location as invalid.
		if (notNull(network) && notNull(subnetMask)) {
			if(isValidIpv4Address(network)) {
				range = IPAddressRange.objectWithNetworkConfig(network,subnetMask, location);
			}else {
				range = IPAddressRange.objectWithNetworkConfigForIPv6(network,subnetMask, location);
			}

		} else if (notNull(firstIp) && notNull(lastIp)) {
			range = IPAddressRange.createWithIPBounds(firstIp, lastIp, location);

		} else if (notNull(isDefault) && Boolean.parseBoolean(isDefault)) {
			range = IPAddressRange.createDefault(location);
			range.setDefault(true);
		} else {
			range = null;
		}

		// A non-numeric order is ignored and leaves the order at 0.
		if (range != null && notNull(orderString)) {
			try {
				range.setOrder(Integer.parseInt(orderString));
			} catch (NumberFormatException nfe) {
			}
		}
		return range;
	}

        @SuppressWarnings("unchecked")
	public ArrayList getGeoLocDetails(String ipAddress) {
            if (ipAddress == null) {
                RumDataReceiver.logger
                                .debug("Given IP address is null, returning null.");
                return null;
            }

            RumDataReceiver.logger.debug(new StringBuilder(
                            "Getting GeoLocation for IP address ").append(
                            ipAddress).toString());
            boolean isValidIpv4Address = isValidIpv4Address(ipAddress);
            boolean isvalidipv6address = isValidIpv6Address(ipAddress);

            if (ranges == null) {
                return defaultGeoList;
            }
            int[] ip = null;
            if(isValidIpv4Address)
            	ip = IPAddressRange.split2ints(ipAddress);
            // The first matching range wins, so of overlapping ranges the one of lowest order is
            // taken.
            for (int n = 0; n < ranges.length; n++) {
                IPAddressRange range = ranges[n];
                if (isValidIpv4Address) {
					if (range.contains(ip)) {
						return range.getLocation();
					}
				} else {
					if (isvalidipv6address) {
						if (range.containsIpv6(ipAddress)) {
							return range.getLocation();
						}
					}
				}
            }
            if (defaultRange != null) {
                return defaultRange.getLocation();
            }

            return null;
        }
        
        private static boolean notNull(String str) {
            if (str == null || str.trim().equals("")) {
                return false;
            }
            return true;
        }

        /**
         * Reads the first matching descendant at any depth. Each double quote is escaped, so a"b
         * becomes a\"b. An empty element returns "" rather than defaultValue.
         */
        private String getTextForFirstElementByTagName(Element location,
                String tagName, String defaultValue) {
            NodeList list = location.getElementsByTagName(tagName);

            if (list != null && list.getLength() > 0) {
                Element element = (Element) list.item(0);
                String textContent = element.getTextContent();
                textContent = textContent.replace("\"", "\\\"");
                return textContent;
            }

            return defaultValue;
        }

        /**
         * Callers pass non-null strings: getGeoLocDetails checks for null first, and getAttribute
         * never returns null.
         */
        public static boolean isValidIpv4Address(String ipAddress) {
            return ipv4Matcher.matcher(ipAddress).matches();
        }
        
        public static boolean isIPv6StdAddress(final String input) {
            return IPV6_STD_PATTERN.matcher(input).matches();
        }

        public static boolean isIPv6HexCompressedAddress(final String input) {
            return IPV6_HEX_COMPRESSED_PATTERN.matcher(input).matches();
        }
        
        public static boolean isValidIpv6Address(final String input) {
            if (!isIPv6StdAddress(input) && !isIPv6HexCompressedAddress(input))
                return false;

            return true;
        }

	/**
	 * Blank input keeps defaultValue. Otherwise Boolean.parseBoolean gives true only for "true" in
	 * any case, so "yes" becomes false.
	 */
	public static boolean getValidBoolean(final String strIn,
                final boolean defaultValue) {
            boolean result = defaultValue;
            if (notNull(strIn)) {
                try {
                    result = Boolean.parseBoolean(strIn);
                } catch (Exception e) {
                }
            }
            return result;
        }
}
