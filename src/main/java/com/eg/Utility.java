/*
 * Reads and parses beacon request bodies, works out the client IP from configured headers or the
 * socket address, and uses that IP for two checks: a per-IP request-rate throttle and a bot block
 * list of single addresses and ranges. One lazily created instance holds the throttle state, a
 * concurrent map from IP to its one-second window bean, plus the counters read by the getters. The
 * two thresholds are read from RumPropsManager once, in the constructor, while header names, the
 * index position and the block lists are fetched from it on each call. Both
 * isClientCrossedReqLimit and isBotUrlTobeFilter start from getIpFromRequest, so header handling
 * decides the key every check uses.
 */
package com.eg;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import jakarta.servlet.http.HttpServletRequest;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.math.BigInteger;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.StringTokenizer;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.LongAdder;

public class Utility {

	/**
	 * Keyed by the client IP from getIpFromRequest; an IP's bean is created on its first request
	 * and then updated in place by isClientCrossedReqLimit.
	 */
	private ConcurrentHashMap<String, TimeAndReqCountPerSecBean> clientIpAndReqCount = new ConcurrentHashMap<String, TimeAndReqCountPerSecBean>();

	/**
	 * Volatile so the double-checked read in getUtilityInstance sees a fully constructed instance
	 * published by another thread.
	 */
	private static volatile Utility utility = null;

	/**
	 * Both thresholds fall back to 0 when the property is missing, empty or not an integer.
	 */
	private int noOfSamplesToBeConsidered = 0;
	private int noOfRequestPerSec = 0;
	/**
	 * Cumulative count of requests rejected through the blocked_clients list; its getter does not
	 * reset it.
	 */
	private LongAdder blockedIPCount = new LongAdder();
	/**
	 * Requests rejected by the rate throttle since the last getHighContinousRequestCount call,
	 * which reads and zeroes it.
	 */
	private LongAdder highContinousReqs = new LongAdder();
	/**
	 * Per-IP tally of blocked_clients hits, added to with merge and Long::sum.
	 */
	private ConcurrentHashMap<String, Long> blockedIPcountMap = new ConcurrentHashMap<String, Long>();

	/**
	 * Each property is parsed in its own try block, so a bad value for one does not stop the other
	 * from loading.
	 */
	private void init() {

		try {
			String samplesToBeConsidered = RumPropsManager.getSamplestobeconsidered();
			if (samplesToBeConsidered != null && samplesToBeConsidered.length() > 0) {
				noOfSamplesToBeConsidered = Integer.parseInt(samplesToBeConsidered);
			} else {
				noOfSamplesToBeConsidered = 0;
			}
		} catch (Exception e) {
			noOfSamplesToBeConsidered = 0;
			RumDataReceiver.logger
					.error(new StringBuilder("Exception in noOfSamplesToBeConsidered.. ").append(e.getMessage()).toString());
		}

		try {
			String requestPerSec = RumPropsManager.getNoOfRequestPerSec();
			if (requestPerSec != null && requestPerSec.length() > 0) {
				noOfRequestPerSec = Integer.parseInt(requestPerSec);
			} else {
				noOfRequestPerSec = 0;
			}
		} catch (Exception e) {
			noOfRequestPerSec = 0;
			RumDataReceiver.logger
					.error(new StringBuilder("Exception in noOfRequestPerSec.. ").append(e.getMessage()).toString());
		}
	}

	private Utility() {
		init();
	}

	/**
	 * Returns null for a null or empty body and for text that cannot be parsed, printing the
	 * failure to stdout; otherwise the parsed tree. The ObjectMapper is set as the parser's codec
	 * because readValueAsTree needs a codec to build JsonNode objects.
	 */
	public JsonNode getInputJson(String body) {

		JsonParser jsonParser = null;
		JsonNode jNode = null;

		ObjectMapper objMapper = new ObjectMapper();
		JsonFactory jsonFactory = new JsonFactory();

		try {
			if (body == null || body.length() <= 0) {
				return null;
			}
			jsonParser = jsonFactory.createParser(body);
			jsonParser.setCodec(objMapper);
		} catch (Exception e) {
			System.out.println(new StringBuilder("Error while parsing the beacon params : ").append(body).append("\n")
					.append(e).toString());
		}

		try {
			if (jsonParser == null) {
				return null;
			}
			jNode = jsonParser.readValueAsTree();
		} catch (Exception e) {
			System.out.println(new StringBuilder("Error while creating the jsonNode : ").append(body).append("\n")
					.append(e).toString());
		}

		if (jNode == null) {
			return null;
		}
		return jNode;
	}

	/**
	 * This method will get the beacon from the input data stream
	 */
	public String getBody(HttpServletRequest request) {
		String body = null;
		StringBuilder stringBuilder = new StringBuilder();
		BufferedReader bufferedReader = null;
		try {
			InputStream inputStream = request.getInputStream();
			if (inputStream != null) {
				// Decodes as UTF-8 regardless of the request's declared charset, reading 8192-char
				// chunks until read signals end of stream with -1.
				bufferedReader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
				char[] charBuffer = new char[8192];
				int bytesRead = -1;
				while ((bytesRead = bufferedReader.read(charBuffer)) > 0) {
					stringBuilder.append(charBuffer, 0, bytesRead);
				}
			} else {
				stringBuilder.append("");
			}
		} catch (IOException e) {
			BeaconProcessorExecutorPool.logger.error("Error occured while getting the beacons using getBody method : ", e);
		} finally {
			if (bufferedReader != null) {
				try {
					bufferedReader.close();
				} catch (IOException e) {
					BeaconProcessorExecutorPool.logger.error("Error occured while closing the bufferedReader : ", e);
				}
			}
		}

		// On an I/O error the text read so far is still returned, so the result is never null and
		// may be empty.
		body = stringBuilder.toString();
		return body;
	}

	/**
	 * Zero-based position, within a comma-separated header value, of the IP to use; 0 when the
	 * property is absent or not an integer.
	 */
	private int getIndexPositionOfIPToBeConsidered() {
		int index = 0;

		try {
			String indexValue = RumPropsManager.getIndexPositionofIPToBeConsidered();
			if (indexValue != null) {
				index = Integer.parseInt(indexValue);
			}
		} catch (Exception xx) {
			index = 0;
			RumDataReceiver.logger.error("Exception in getIndexPositionOfIPToBeConsidered.. " + xx.getMessage());
			RumDataReceiver.logger.trace("Exception in getIndexPositionOfIPToBeConsidered.. ", xx);
		}

		RumDataReceiver.logger.debug(new StringBuilder("IndexPositionOfIPToBeConsidered is ").append(index).toString());

		return index;
	}

	public String getIpFromRequest(HttpServletRequest request) {
		String ipaddr = null;
		String finalIP = null;
		boolean isValidIP = false;

		ArrayList headerNamesProp = RumPropsManager.getClientIPRequestHeaderName();

		if (headerNamesProp != null) {

			for (int i = 0; i < headerNamesProp.size(); i++) {

				String headerName = (String) headerNamesProp.get(i);

				if (headerName == null || headerName.length() <= 0) {
					continue;
				}

				headerName = headerName.toLowerCase();
				ipaddr = request.getHeader(headerName);

				if (ipaddr != null && ipaddr.length() > 0) {
					RumDataReceiver.logger.debug(new StringBuilder("IP Address from header [").append(headerName)
							.append("] is :{} ").toString(), ipaddr);

					int IPIndex = getIndexPositionOfIPToBeConsidered();
					StringTokenizer tokenizer = new StringTokenizer(ipaddr, ",");
					int ipCounter = 0;
					int tokenCount = tokenizer.countTokens();

					// If the index is past the last entry the loop runs out and the last entry is
					// kept; a single-entry value is used as is, without trimming.
					if (tokenCount > 1) {
						while (tokenizer.hasMoreTokens()) {
							finalIP = tokenizer.nextToken().trim();
							if (ipCounter == IPIndex) {
								break;
							}
							ipCounter++;
						}
					} else {
						finalIP = ipaddr;
					}

					if (finalIP != null) {
						boolean isValidIPV6 = IPAddressRangeSet.isValidIpv6Address(finalIP);
						if (isValidIPV6) {
							RumDataReceiver.logger.debug(
									"IP from request header {} is valid for isValidIPV6 - {}; finalIP - {}", headerName,
									isValidIPV6, finalIP);
							isValidIP = true;
							break;
						} else {
							int colonIndex = finalIP.indexOf(":");
							if (colonIndex > -1) {
								finalIP = finalIP.substring(0, colonIndex);
							}

							if (finalIP != null) {
								boolean isValidIPV4 = IPAddressRangeSet.isValidIpv4Address(finalIP);
								if (isValidIPV4) {
									RumDataReceiver.logger.debug(
											"IP from request header {} is valid for isValidIPV4 - {}; finalIP - {}",
											headerName, isValidIPV4, finalIP);
									isValidIP = true;
									break;
								} else {
									RumDataReceiver.logger.debug(
											"IP from request header {} is not valid. isValidIPV4 - {}; isValidIPV6 - {}; finalIP - {}; hence checking other headers",
											headerName, isValidIPV4, isValidIPV6, finalIP);
								}
							}
						}
					}

				}
			}

		}

		// The flag, not finalIP, decides the fallback, so an invalid value left from the last
		// header is replaced by the socket address.
		if (!isValidIP) {
			finalIP = request.getRemoteAddr();
			RumDataReceiver.logger.debug("No client IP header is set, hence getting IP from request.getRemoteAddr() - {}",
					finalIP);
		}

		RumDataReceiver.logger.debug(new StringBuilder("Returning IP from getIpFromRequest : ").append(finalIP).toString());

		return finalIP;
	}

	/**
	 * The first call constructs the instance, which runs init and reads the thresholds.
	 */
	public static Utility getUtilityInstance() {
		if (utility == null) {
			synchronized (Utility.class) {
				if (utility == null) {
					utility = new Utility();
				}
			}
		}
		return utility;
	}

	/**
	 * Returns true when the IP is in blocked_clients or is in the throttle's ignore state; any
	 * exception is logged and the request is allowed. Let n be noOfSamplesToBeConsidered: windows
	 * are checked lazily, when the client's next request arrives after the window end, not on a
	 * timer.
	 */
	protected boolean isClientCrossedReqLimit(HttpServletRequest request) {

		long currentTime = System.currentTimeMillis();
		try {
			String clientIp = getIpFromRequest(request);
			ArrayList blockedClientListFromDefensive = RumPropsManager.getPropertyList("blocked_clients");

			// This path returns before the rate state is touched, so a blocked IP never gets a
			// window bean.
			if (blockedClientListFromDefensive != null && blockedClientListFromDefensive.contains(clientIp)) {
				blockedIPCount.increment();
				blockedIPcountMap.merge(clientIp, 1L, Long::sum);
				return true;
			} else if (clientIpAndReqCount != null && clientIpAndReqCount.containsKey(clientIp)) {
				TimeAndReqCountPerSecBean timeAndReqCount = clientIpAndReqCount.get(clientIp);

				long startTime = timeAndReqCount.getStartTime();
				long endTime = timeAndReqCount.getEndTime();

				// Both ends are inclusive, so a window spans currentTime to currentTime + 1000 ms.
				if (startTime <= currentTime && currentTime <= endTime) {
					// still within the current one-second window
					timeAndReqCount.increment();
					RumDataReceiver.logger.debug("count = {}", timeAndReqCount);
				} else {
					// window is over: flag high-traffic clients, then start a new window
					if (noOfSamplesToBeConsidered + 1 <= timeAndReqCount.getCount()
							&& timeAndReqCount.getCount() >= noOfRequestPerSec) {
						RumDataReceiver.logger.debug("count = {}", timeAndReqCount);
						timeAndReqCount.setUpcomingSampleToBeIgnored(true);
					}

					timeAndReqCount.setStartTime(currentTime);
					timeAndReqCount.setEndTime(currentTime + 1000);
					// a client whose samples are ignored counts on across windows until the ignoring ends
					if (timeAndReqCount.isUpcomingSampleToBeIgnored()) {
						timeAndReqCount.increment();
					} else {
						timeAndReqCount.setCount(1);
					}

				}

				boolean isUpcomingSampleToBeIgnored = timeAndReqCount.isUpcomingSampleToBeIgnored();

				if (isUpcomingSampleToBeIgnored) {

					// While flagged, requests are rejected until the running count reaches 2n + 1,
					// then the flag clears and counting restarts at 1. Example: n = 5,
					// noOfRequestPerSec = 6, a window ending at count 8: the next request flags
					// and counts 9 (rejected), then 10 (rejected), then 11 clears the flag and is
					// allowed.
					if (noOfSamplesToBeConsidered + noOfSamplesToBeConsidered + 1 > timeAndReqCount
							.getCount()) {
						highContinousReqs.increment();
						return isUpcomingSampleToBeIgnored;
					} else if ((noOfSamplesToBeConsidered + noOfSamplesToBeConsidered + 1) <= timeAndReqCount
							.getCount()) {

						timeAndReqCount.setUpcomingSampleToBeIgnored(false);
						timeAndReqCount.setCount(1);
					}
				} else {
					// Outside the ignore state the count restarts at 1 once it passes 2n + 1, even
					// within the same window, so with n = 5 it cycles through 1 to 11.
					if ((noOfSamplesToBeConsidered + noOfSamplesToBeConsidered + 1) < timeAndReqCount.getCount()) {
						timeAndReqCount.setUpcomingSampleToBeIgnored(false);
						timeAndReqCount.setCount(1);
					}
				}
			} else {
				// A first request only creates the window with count 1 and is always allowed.
				TimeAndReqCountPerSecBean timeAndReqsCountPerSec = new TimeAndReqCountPerSecBean(clientIp);

				timeAndReqsCountPerSec.setStartTime(currentTime);
				timeAndReqsCountPerSec.setEndTime(currentTime + 1000);
				timeAndReqsCountPerSec.setCount(1);
				timeAndReqsCountPerSec.setUpcomingSampleToBeIgnored(false);

				clientIpAndReqCount.put(clientIp, timeAndReqsCountPerSec);
			}
		} catch (Exception e) {
			RumDataReceiver.logger.error("[Utility][isClientCrossedReqLimit]Exception occurred while checking client request limition :{}", e);
		}

		return false;
	}

	public long getBlockedIPCount() {
		return blockedIPCount.longValue();
	}

	public long getHighContinousRequestCount() {
		return highContinousReqs.sumThenReset();
	}

	/**
	 * Returns the live map itself, so callers see later increments.
	 */
	public ConcurrentHashMap<String, Long> getBlockedIPcountMap() {
		return blockedIPcountMap;
	}

	/**
	 * Classifies the request IP by the InetAddress subtype and checks it against the matching bot
	 * list; an IP that getByName rejects leaves both flags false and returns false.
	 */
	public boolean isBotUrlTobeFilter(HttpServletRequest request) {

		String ip = getIpFromRequest(request);

		boolean isIPv4 = false;
		boolean isIPv6 = false;

		try {
			InetAddress inetAddress = InetAddress.getByName(ip);
			if (inetAddress instanceof Inet6Address) {
				isIPv6 = true;
			} else if (inetAddress instanceof Inet4Address) {
				isIPv4 = true;
			}
		} catch (UnknownHostException e) {
			RumDataReceiver.logger.error("Error while checking if ip is v4 or v6 {}", e.getMessage());
		}

		if (isIPv4) {
			return isV4IPToBeBlocked(ip);
		} else if (isIPv6) {
			return isV6IPToBeBlocked(ip);
		}
		return false;
	}

	private boolean isV4IPToBeBlocked(String ip) {

		boolean isBlock = false;
		ArrayList botUrlListFromProps = RumPropsManager.getIPv4BotIpsList();

		if (botUrlListFromProps == null || botUrlListFromProps.size() <= 0) {
			return isBlock;
		}

		for (int i = 0; i < botUrlListFromProps.size(); i++) {

			String ipToBeCheckedAgainst = (String) botUrlListFromProps.get(i);
			if (ipToBeCheckedAgainst != null && ipToBeCheckedAgainst.contains("-")) {

				int sepIndex = ipToBeCheckedAgainst.indexOf("-");
				String ipLowStr = ipToBeCheckedAgainst.substring(0, sepIndex);
				String ipHighStr = ipToBeCheckedAgainst.substring(sepIndex + 1);

				try {
					long ipLow = ipToLong(InetAddress.getByName(ipLowStr));
					long ipHigh = ipToLong(InetAddress.getByName(ipHighStr));
					long ipToCheck = ipToLong(InetAddress.getByName((ip)));

					if (ipToCheck >= ipLow && ipToCheck <= ipHigh) {
						RumDataReceiver.logger
								.debug("Bot-IP block list contains the incoming beacons IP {}, hence ignoring it", ip);
						isBlock = true;
						break;
					}
				} catch (Exception e) {
					RumDataReceiver.logger.error("Error while converting ip to long {}", e.getMessage());
					RumDataReceiver.logger.trace("Error while converting ip to long {}", e);
				}

			} else {
				if (ipToBeCheckedAgainst != null && ipToBeCheckedAgainst.equals(ip)) {
					RumDataReceiver.logger.debug("Bot-IP block list contains the incoming beacons IP {}, hence ignoring it",
							ip);
					isBlock = true;
					break;
				}
			}

		}

		return isBlock;
	}

	private long ipToLong(InetAddress ipToConvert) {
		byte[] ipOctets = ipToConvert.getAddress();
		long result = 0;
		for (int i = 0; i < ipOctets.length; i++) {
			result <<= 8;
			result |= ipOctets[i] & 0xff;
		}
		return result;
	}

	/**
	 * Same entry format as the IPv4 check, but ranges are compared as BigInteger because a 128-bit
	 * address does not fit in a long.
	 */
	private boolean isV6IPToBeBlocked(String ip) {

		boolean isBlock = false;
		ArrayList botUrlListFromProps = RumPropsManager.getIPv6BotIpsList();

		if (botUrlListFromProps == null || botUrlListFromProps.size() <= 0) {
			return isBlock;
		}

		for (int i = 0; i < botUrlListFromProps.size(); i++) {

			String ipToBeCheckedAgainst = (String) botUrlListFromProps.get(i);
			if (ipToBeCheckedAgainst != null && ipToBeCheckedAgainst.contains("-")) {

				int sepIndex = ipToBeCheckedAgainst.indexOf("-");
				String ipLowStr = ipToBeCheckedAgainst.substring(0, sepIndex);
				String ipHighStr = ipToBeCheckedAgainst.substring(sepIndex + 1);

				try {
					BigInteger ipLow = ipToBigInt(ipLowStr);
					BigInteger ipHigh = ipToBigInt(ipHighStr);
					BigInteger ipToCheck = ipToBigInt(ip);

					// BigInteger.compareTo returns exactly -1, 0 or 1, so this tests low <= ip <=
					// high.
					if ((ipToCheck.compareTo(ipLow) == 1 || ipToCheck.compareTo(ipLow) == 0) && (ipToCheck.compareTo(ipHigh) == -1 || ipToCheck.compareTo(ipHigh) == 0)) {
						RumDataReceiver.logger
						.debug("Bot-IP block list contains the incoming beacons IP {}, hence ignoring it", ip);
						isBlock = true;
						break;
					}
				} catch (Exception e) {
					RumDataReceiver.logger.error("Error while converting ip to long {}", e.getMessage());
					RumDataReceiver.logger.trace("Error while converting ip to long {}", e);
				}

			} else {
				if (ipToBeCheckedAgainst != null && ipToBeCheckedAgainst.equals(ip)) {
					RumDataReceiver.logger.debug("Bot-IP block list contains the incoming beacons IP {}, hence ignoring it",
							ip);
					isBlock = true;
					break;
				}
			}

		}

		return isBlock;
	}

	/**
	 * Signum 1 keeps addresses with the top bit set positive. An unparsable string returns null,
	 * and the following compareTo then throws, which the caller's catch logs before moving on to
	 * the next entry.
	 */
	private BigInteger ipToBigInt(String ipToConvert) {
		BigInteger bigInt = null;

		try {
			InetAddress inetAddress = InetAddress.getByName(ipToConvert);
			byte[] bytes = inetAddress.getAddress();
			bigInt = new BigInteger(1, bytes);
		} catch (UnknownHostException e) {
			RumDataReceiver.logger.error("Error while converting ip to BigInteger {}", e.getMessage());
			RumDataReceiver.logger.trace("Error while converting ip to BigInteger {}", e);
		}
		return bigInt;
	}

}
