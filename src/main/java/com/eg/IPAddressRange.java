/*
 * Holds one inclusive address range together with the location list it maps to. A range can be
 * built from explicit start and end addresses, from an IPv4 network and a dotted mask, from an
 * IPv6 network and a CIDR string, or as a default with no bounds. IPv4 bounds are kept both as
 * dotted strings and as four-int arrays. IPv6 bounds are kept only as strings and are parsed
 * through InetAddress on every check. Both containment tests compare addresses as unsigned numbers
 * and accept start <= address <= end. The loading set assigns order and the default flag after
 * construction.
 */
package com.eg;

import java.math.BigInteger;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public class IPAddressRange {
    
    /**
     * When true, objectWithNetworkConfig renders the network, mask, reverse mask and both bounds
     * as zero-padded binary octets into a StringBuilder.
     */
    public static boolean debug = true;
    
     /**
      * IPv4 bounds, one int per octet. They stay null for ranges stored as IPv6, and
      * contains(int[]) then returns false. A default range gets {0,0,0,0} from split2ints(null).
      */
     private int firstIPAddress[];
     private int lastIP[];
     
     private String firstIpv4Address = null;
     private String lastIpv4Address = null;
     private ArrayList location;
     private String firstIpv6Address = null;
     private String lastIpv6Address = null;
     private String country;
   
     private String region;
     private String city;
     
     private int order;
     private boolean isDefault;

     private InetAddress inetAddress;
     
    /**
     * If either bound is null, both go through split2ints, which turns null into four zeros.
     * Otherwise a pair is stored as IPv4 only when both strings pass the IPv4 pattern. Every other
     * pair, including a mixed IPv4/IPv6 pair, is kept as IPv6 strings.
     */
    private IPAddressRange(String firstIPAddress, String lastIp, ArrayList location)
    {   
        if(firstIPAddress==null || lastIp==null){
            this.firstIPAddress=IPAddressRange.split2ints(firstIPAddress);
            this.lastIP=IPAddressRange.split2ints(lastIp);
            this.firstIpv4Address=firstIPAddress;
            this.lastIpv4Address=lastIp;
        }else{
                if(IPAddressRangeSet.isValidIpv4Address(firstIPAddress) && IPAddressRangeSet.isValidIpv4Address(lastIp)){
                    this.firstIPAddress=IPAddressRange.split2ints(firstIPAddress);
                    this.lastIP=IPAddressRange.split2ints(lastIp);
                    this.firstIpv4Address=firstIPAddress;
                    this.lastIpv4Address=lastIp;
                }else{
                    this.firstIpv6Address = firstIPAddress;
                    this.lastIpv6Address = lastIp;
                }
        }
        this.location=location;
    }   
   
    /**
     * split2ints is not guarded here, so a non-numeric part throws NumberFormatException and more
     * than four parts throw ArrayIndexOutOfBoundsException to the caller.
     */
    public boolean contains(String ipAddress)
    {
        int ip[]=IPAddressRange.split2ints(ipAddress);
        return contains(ip);
    }
    
    public boolean containsIpv6(String ipAddress) {
        // Both IPv6 bounds must be set. IPv4 and default ranges return false here without parsing
        // anything.
        if(ipAddress!=null && (this.firstIpv6Address==null | this.lastIpv6Address==null) == false ){
            try{
                InetAddress targetIpAddr = InetAddress.getByName(ipAddress);
                // The signum 1 makes the 16 address bytes read as an unsigned value, so ffff::
                // compares above 7fff:: instead of becoming negative.
                BigInteger target = new BigInteger(1, targetIpAddr.getAddress());
    
                InetAddress startIpAddr = InetAddress.getByName(this.firstIpv6Address);
                BigInteger start = new BigInteger(1, startIpAddr.getAddress());
    
                InetAddress endIpAddr = InetAddress.getByName(this.lastIpv6Address);
                BigInteger end = new BigInteger(1, endIpAddr.getAddress());
            
                int st = start.compareTo(target);
                int te = target.compareTo(end);
                // BigInteger.compareTo returns -1, 0 or 1, so this is start <= target && target <=
                // end.
                if((st==-1 || st==0) && (te==-1 || te == 0)){
                    return true;
                }else{
                    return false;
                }
            }catch(Exception e){
                RumDataReceiver.logger.error("Exception occured while getting the IPv6 ranges."+"Incoming IP Address "+ipAddress+", StartIpv6Address:"+this.firstIpv6Address+", EndIpv6Address:"+ lastIpv6Address,e);
                return false;
            }
        }
        return false;
    }
    
    public boolean contains(int ip[])
    {
        if(ip==null || this.firstIPAddress==null || this.lastIP==null){
            return false;
        }
        if(ip.length!=4)
        {
            return false;
        }
        
        // The octets are rejoined into dotted text and parsed by InetAddress so that each side
        // becomes an unsigned 32-bit long. An octet outside 0..255 is not a literal and falls into
        // the catch below.
        String ipAddress = convertToString(ip);
        String startIpAddress = convertToString(this.firstIPAddress);
        String endIpAddress = convertToString(this.lastIP);

        try{
            long ipStart = ipToLong(InetAddress.getByName(startIpAddress));
            long ipEnd = ipToLong(InetAddress.getByName(endIpAddress));
            long ipToTest = ipToLong(InetAddress.getByName(ipAddress));

            if(ipToTest < ipStart || ipToTest > ipEnd){
                return false;
            }else{
                return true;
            }
        }catch(Exception e){
            RumDataReceiver.logger.error("Exception occured while getting the IPv4 ranges."+"Incoming IP Address: "+ipAddress+", StartIPAddress: "+this.firstIpv4Address+", EndIPAddress: "+lastIpv4Address,e);
            return false;
        }           
    }
    
    public static IPAddressRange objectWithNetworkConfig(String ipAddress,String subnetMask, ArrayList location)
    {
        int network[]=IPAddressRange.split2ints(ipAddress);
        int mask[]=IPAddressRange.split2ints(subnetMask);
        
        if(network.length!=4 || mask.length!=4){
            RumDataReceiver.logger.error("Invalid lenth of network and mask. network: "+network+", mask: "+mask);
        }
        
        int firstIPAddress[]=new int[4];
        firstIPAddress[0]=network[0] & mask[0];
        firstIPAddress[1]=network[1] & mask[1];
        firstIPAddress[2]=network[2] & mask[2];
        firstIPAddress[3]=network[3] & mask[3];
        
        int reverseMask[]=new int[4];
        
        // XOR with 255 flips the eight bits of each octet, which turns network bits into host
        // bits. For example, 240 becomes 15.
        reverseMask[0]=mask[0] ^ 255;
        reverseMask[1]=mask[1] ^ 255;
        reverseMask[2]=mask[2] ^ 255;
        reverseMask[3]=mask[3] ^ 255;
        
        int lastIP[]=new int[4];
        
        lastIP[0]=firstIPAddress[0] | reverseMask[0];
        lastIP[1]=firstIPAddress[1] | reverseMask[1];
        lastIP[2]=firstIPAddress[2] | reverseMask[2];
        lastIP[3]=firstIPAddress[3] | reverseMask[3];

        if(debug)
        {
            StringBuilder builder = null;
            builder = new StringBuilder();
            builder.append("ip          : ");
            printBinary(network, builder);
            
            builder = new StringBuilder();
            builder.append("mask        : ");
            printBinary(mask, builder);
            
            builder = new StringBuilder();
            builder.append("reverse mask: ");
            printBinary(reverseMask,builder);
            
            builder = new StringBuilder();
            builder.append("first ip    : ");
            printBinary(firstIPAddress,builder);
            
            builder = new StringBuilder();
            builder.append("last  ip    : ");
            printBinary(lastIP,builder);
        }
        return IPAddressRange.createWithIPBounds(convertToString(firstIPAddress), convertToString(lastIP), location);
    }
    
    /**
     * subnetMask must be in CIDR form such as 2001:db8::/32, and only its end address is used. The
     * start bound is ipAddress exactly as given, without masking.
     */
    public static IPAddressRange objectWithNetworkConfigForIPv6(String ipAddress,String subnetMask, ArrayList location)
    {
        String lastIp = getLastIpAddress(subnetMask);   
        return IPAddressRange.createWithIPBounds(ipAddress, lastIp, location);
    }

    public static IPAddressRange createWithIPBounds(String firstIPAddress, String lastIp, ArrayList location)
    {
        return new IPAddressRange(firstIPAddress,lastIp, location);
    }
    
    /**
     * Both bounds are null, so the constructor stores four zeros for each IPv4 bound and no IPv6
     * bounds.
     */
    public static IPAddressRange createDefault(ArrayList location)
    {
        return new IPAddressRange(null, null, location);
    }
    
    private static void printBinary(int nums[], StringBuilder builder)
    {
        for(int i=0;i<nums.length;i++)
        {
            // Each octet is padded to eight binary digits with a trailing dot, so 10 becomes
            // 00001010.
            builder.append(IPAddressRange.bufferZeroes(Integer.toBinaryString(nums[i]),8)+".");
        }
    }

    /**
     * Prepends zeros until the string is i long. Strings already at or over i are returned
     * unchanged.
     */
    private static String bufferZeroes(String s,int i)
    {
        if(s.length()>=i)
            return s;
        
        while(s.length()!=i)
        {
            s="0"+s;
        }
        return s;
    }
    
    private static String convertToString(int ip[])
    {
        StringBuilder builder = new StringBuilder();
        
        for(int i=0;i<ip.length;i++)
        {
            builder.append(ip[i]);
            if(i!=ip.length-1)
                builder.append("."); 
                
        }
        
        return builder.toString();
    }

    /**
     * Null or blank input gives {0,0,0,0}. Fewer than four parts leave zeros at the end, so 10.1
     * becomes {10,1,0,0}. Values are not range-checked.
     */
    public static int[] split2ints(String address)
    {
        if(address==null || address.trim().equals("")){
            return new int[4];
        }
        String ipAddress[] = address.split("\\.");
        
        int[] ints = new int[4];
        int i=0;
        for(String addres : ipAddress)
        {
            ints[i++] = Integer.parseInt(addres);
        }
        
        return ints;
    }
    
    public void setOrder(int order) {
    this.order = order;
  }

  public void setDefault(boolean isDefault) {
    this.isDefault = isDefault;
  }

  public boolean isDefault() {
    return isDefault;
  }

  public int getOrder() {
    return order;
  }


    public String getCity() {
        return city;
    }

    public String getCountry() {
        return country;
    }

    public String getRegion() {
        return region;
    }

  public void setCity(String city) {
    this.city = city;
  }

  public void setCountry(String country) {
    this.country = country;
  }

  public void setRegion(String region) {
    this.region = region;
  }
  
  public ArrayList getLocation()
  {
      return this.location;
  }
  
   private static long ipToLong(InetAddress ip) {
      byte[] octets = ip.getAddress();
      long result = 0;
      for (byte octet : octets) {
        result <<= 8;
        result |= octet & 0xff;
      }
      return result;
   }

  /**
   * Loads a location map file into the shared master set. Any exception is swallowed.
   */
  public static void main(String args[])
  {
    try{
      IPAddressRangeSet ipRangeSet = IPAddressRangeSet.getMasterInstance();
      ipRangeSet.refresh("E:/Share/egurkha-/geolocation-local-map.xml");
    }catch(Exception e){
      
    }
  }

  /**
   * Splits "address/prefix" at the first slash and passes the parsed address and prefix length to
   * calculate. A missing slash, a null input or any parse failure is logged and yields null.
   */
  private static String getLastIpAddress(String subnetMask) {
    
    String lastIp = null;
    if(subnetMask==null){
        return lastIp;
    }
    if(subnetMask.contains("/")){
        try{
            int index = subnetMask.indexOf("/");
            String addressPart = subnetMask.substring(0,index);
            String networkPart = subnetMask.substring(index + 1);

            InetAddress inetAddress =
                                    InetAddress.getByName(addressPart);
            int prefixLength = Integer.parseInt(networkPart);

            lastIp = calculate(inetAddress, prefixLength);
            
        }catch (UnknownHostException uhe) {
            RumDataReceiver.logger.error("UnknownHostException occured while getting the IPv6 end ip range...",uhe);
        }catch (Exception uhe) {
            RumDataReceiver.logger.error("Exception occured while getting the IPv6 end ip range...",uhe);
        } 
    }else{
        RumDataReceiver.logger.error("Not an valid CIDR format! Not contains '/'.");
    }
    return lastIp;
  }


  private static String calculate(InetAddress inetAddress, int prefixLength) {
   String lastIp = null;
   try{
    ByteBuffer maskBuffer;
    int targetSize;
    if (inetAddress.getAddress().length == 4) {
        maskBuffer = ByteBuffer.allocate(4).putInt(-1);
        targetSize = 4;
    } else {
        maskBuffer = ByteBuffer.allocate(16).putLong(-1L).putLong(-1L);
        targetSize = 16;
    }

    BigInteger mask = (new BigInteger(1, maskBuffer.array())).not().shiftRight(prefixLength);

    ByteBuffer buffer = ByteBuffer.wrap(inetAddress.getAddress());
    BigInteger ipVal = new BigInteger(1, buffer.array());

    BigInteger startIpInt = ipVal.and(mask);
    BigInteger endIpInt = startIpInt.add(mask.not());

    // toByteArray is minimal two's complement. It can carry an extra leading 0x00 byte when the
    // top bit is set, or return fewer bytes than the address width.
    byte[] startIpArr = toBytes(startIpInt.toByteArray(), targetSize);
    byte[] endIpArr = toBytes(endIpInt.toByteArray(), targetSize);

    InetAddress startIpInetAddress = InetAddress.getByAddress(startIpArr);
    startIpInetAddress.getHostAddress();

    InetAddress endIpInetAddress = InetAddress.getByAddress(endIpArr);
    lastIp = endIpInetAddress.getHostAddress();
    }catch(UnknownHostException e){
        RumDataReceiver.logger.error("UnknownHostException occured in calculate while getting the IPv6 End IP range...",e);
    }catch(Exception e){
        RumDataReceiver.logger.error("Exception occured in calculate while getting the IPv6 End IP range...",e);
    }
    return lastIp;
  }

  /**
   * Keeps at most the last targetSize bytes and left-pads with zeros. A 17-byte array with a
   * leading 0x00 loses that byte, and a 3-byte array for target 4 gains one zero in front.
   */
  private static byte[] toBytes(byte[] array, int targetSize) {
    int counter = 0;
    List<Byte> newArr = new ArrayList<Byte>();
    while (counter < targetSize && (array.length - 1 - counter >= 0)) {
        newArr.add(0, array[array.length - 1 - counter]);
        counter++;
    }

    int size = newArr.size();
    for (int i = 0; i < (targetSize - size); i++) {
         newArr.add(0, (byte) 0);
    }

    byte[] ret = new byte[newArr.size()];
    for (int i = 0; i < newArr.size(); i++) {
        ret[i] = newArr.get(i);
    }
    return ret;
  }
  
}
