/*
 * Holds flags recording which demographic and biometric fields were supplied and which of them
 * matched, plus string attributes reached through plain getters and setters. encode and encode_old
 * pack those flags into a BitSet, turn it into big-endian bytes with toByteArray and render each
 * byte as two hex digits with formatByte, giving a fixed-length hex string. encode returns the
 * string and does not store it in encodedUsageData. Static helpers, unrelated to the flags, build
 * a binary iris record with a timestamped header from raw image bytes, print hex dumps, and crop
 * or mask image buffers laid out 640 bytes per row. formatByte and formatAddress both return
 * shared static StringBuffers, so each result must be copied out before the next call from any
 * thread.
 */
package com.talvador;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.BitSet;
import java.util.Date;

/**
 * Every setter only assigns its own field, so flags can be set in any order; encode reads them all
 * when it is called.
 */
public class Bio
{
    /**
     * Declared before motiona, motionb and motionc so their initializers see -1; motiond has no
     * initializer and starts at 0.
     */
    private int unsetMotion = -1;
    private int status = 0;
    /**
     * Starts as "0" rather than null, so getUid returns "0" until setUid is called.
     */
    private  String uid = "0";
    private String hashedDemoXml = "";
    private String hashedUid = "";
    /* demo data variables */
    private boolean careOfUsed, houseUsed, streetUsed, landmarkUsed, localityUsed, vtcUsed, poNameUsed, subdistrictUsed,
            districtUsed, stateUsed, pinCodeUsed, avUsed, fmrUsed, firUsed, iirUsed, nameUsed, genderUsed, dobUsed,
            phoneNumberUsed, emailUsed, ageUsed, pinUsed, otpUsed,lnameUsed,lavUsed,tknUsed,dobTypeUsed;
    /**
     * The getter and setter pass this array reference through unchanged, so changes a caller makes
     * to it are visible here.
     */
    private byte[] demoHash = new byte[]{};
    /* demo matching credentials */
    private boolean sskUsed, nameMatched, localNameMatched, genderMatched, dobMatched, phoneNumberMatched,
            emailMatched, ageMatched, careOfMatched, houseMatched, streetMatched, landmarkMatched, localityMatched,
            vtcMatched, districtMatched, stateMatched, pinCodeMatched, avMatched, localAddressMatched, fmrMatched,
            firMatched, iirMatched, poNameMatched, subdistrictMatched, dobTypeMatched, registeredDeviceUsed;

    /* pid attributes */
    private String pidVersion = "", pidTs = "", fmrCount = "", firCount = "", iirCount = "";

    /* eauth element attributes */
    private String authApiVersion = "", hashAuaCode = "", hashAsaCode = "", subAuaCode = "", lot = "", lov = "",
            authLang = "";

    /* authInfo section */
    private String piMs = "", piMv = "", piLmv = "", paMs = "", paMv = "NA", paLmv = "NA", pfaMs = "", pfaMv = "",
            pfaLmv = "";



    private String hashTid = "";

    private String infoVersion = "";


    private String encodedUsageData = "";
    /**
     * dump ends every line with this separator, so its output bytes differ between platforms.
     */
    public static final String EOL = System.getProperty("line.separator");
    /**
     * Capacity 8 fits the eight hex digits formatAddress writes; being static, it is shared by
     * every call.
     */
    private static final StringBuffer addressBuffer = new StringBuffer(8);

    /**
     * These four public fields are what asArray returns; the first three read -1 until assigned.
     */
    public int motiona = unsetMotion;
    public int motionb = unsetMotion;
    public int motionc = unsetMotion;
    public int motiond;

    public String getEncodedUsageData() {
        return encodedUsageData;
    }

    public void setEncodedUsageData(String encodedUsageData) {
        this.encodedUsageData = encodedUsageData;
    }

    public String getInfoVersion() {
        return infoVersion;
    }

    public void setInfoVersion(String infoVersion) {
        this.infoVersion = infoVersion;
    }

    public String getPidVersion() {
        return pidVersion;
    }

    public void setPidVersion(String pidVersion) {
        this.pidVersion = pidVersion;
    }

    public String getPidTs() {
        return pidTs;
    }

    public void setPidTs(String pidTs) {
        this.pidTs = pidTs;
    }

    public String getFmrCount() {
        return fmrCount;
    }

    public void setFmrCount(String fmrCount) {
        this.fmrCount = fmrCount;
    }

    public String getFirCount() {
        return firCount;
    }

    public void setFirCount(String firCount) {
        this.firCount = firCount;
    }

    public String getIirCount() {
        return iirCount;
    }

    public void setIirCount(String iirCount) {
        this.iirCount = iirCount;
    }

    /**
     * Builds one byte array: a 68-byte header holding the current time, the caller's dimensions
     * and circle values and image.length, followed by the image bytes. The header layout is fixed,
     * so recordLength and generalHeaderSize must change if any write is added, removed or resized.
     */
    public static byte[] toIIR_2011(final byte[] image, int largecenx, int largecety, int largeradius, int smallcenx,
                                    int smallcety, int smallradius, int width, int height, int reserved, int subtype,
                                    int format) {
        byte[] iir;
        // All six fields are formatted from this one Date, in the default time zone, so they
        // describe the same instant.
        Date date = new Date();
        SimpleDateFormat fmt1 = new SimpleDateFormat("yyyy");
        SimpleDateFormat fmt2 = new SimpleDateFormat("MM");
        SimpleDateFormat fmt3 = new SimpleDateFormat("dd");
        SimpleDateFormat fmt4 = new SimpleDateFormat("HH");
        SimpleDateFormat fmt5 = new SimpleDateFormat("mm");

        SimpleDateFormat fmt6 = new SimpleDateFormat("ss");
        int year = Integer.parseInt(fmt1.format(date));
        int month = Integer.parseInt(fmt2.format(date));
        int day = Integer.parseInt(fmt3.format(date));
        int hour = Integer.parseInt(fmt4.format(date));
        int minute = Integer.parseInt(fmt5.format(date));
        int second = Integer.parseInt(fmt6.format(date));
        // The month is 1 to 12 and has one hex digit, so "0" plus that digit is always two
        // characters; e.g. month 11 gives "b", then "0b". The year gets one leading "0", which
        // yields four characters for any year with three hex digits.
        String yyyyyymm = "0" + Integer.toHexString(year) + "0" + Integer.toHexString(month);
        String dd = Integer.toHexString(day);
        String hh = Integer.toHexString(hour);
        String mm = Integer.toHexString(minute);
        String ss = Integer.toHexString(second);
        // Day, hour, minute and second can each have one hex digit (e.g. 9 gives "9"), so each is
        // padded to two, keeping ddhhmmss at eight characters.
        if (hh.length() == 1)
            hh = "0" + hh;
        if (dd.length() == 1)
            dd = "0" + dd;
        if (mm.length() == 1)
            mm = "0" + mm;
        if (ss.length() == 1)
            ss = "0" + ss;
        String ddhhmmss = dd + hh + mm + ss;

        /* CBEFF and IIR headers */
        String finalstring = yyyyyymm + ddhhmmss + "ffff";
        // The year-month part (4), ddhhmmss (8) and "ffff" (4) give 16 hex characters, which
        // hexToBytes turns into 8 bytes, the last two being 0xFF.
        byte[] ftime = hexToBytes(finalstring);
        byte[] bdat = hexToBytes("2863");
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream datos = new DataOutputStream(baos);
        // This equals the bytes written up to the second length: "IIR\0" (4), sig11 (4), the
        // record length (4), a short (2) and two single bytes.
        int generalHeaderSize = 16;
        // 68 bytes of headers precede the image data
        int recordLength = image.length + 68;

        try {
            datos.writeBytes("IIR\0");
            datos.writeBytes(sig11);
            // The total length of the output: the bytes written before the image add up to 68 (16
            // general header, 4 second length, 8 time, then the per-image fields and the 4-byte
            // image length).
            datos.writeInt(recordLength);
            datos.writeShort(1);
            datos.writeByte(0);
            datos.writeByte(1);
            // Counts everything after the general header, i.e. image.length + 52.
            datos.writeInt((recordLength - generalHeaderSize));
            // Eight timestamp bytes from hexToBytes; their position within the header is fixed, so
            // their count must not change.
            datos.write(ftime);
            datos.write(1);
            datos.write(bdat);
            datos.writeShort(0);
            datos.writeShort(0);
            datos.write(1);
            // DataOutputStream.write(int) keeps only the low 8 bits, so subtype and format
            // must each lie in 0..255.
            datos.write(subtype);
            datos.write(format);
            datos.write(ten);
            datos.writeByte(0);
            // writeShort keeps only the low 16 bits, so width, height and the coordinates below
            // must fit in 16 bits.
            datos.writeShort(width);
            datos.writeShort(height);
            datos.write(eightbitfmt);
            datos.writeShort(warsqth);
            // A short of -1 is written as the two bytes 0xFF 0xFF.
            datos.writeShort(-1);
            datos.writeShort(-1);
            datos.writeShort(smallcenx);
            datos.writeShort(largecenx);
            datos.writeShort(smallcety);
            datos.writeShort(largecety);
            datos.writeShort(smallradius);
            datos.writeShort(largeradius);
            // The image length goes out as a 4-byte big-endian int, the last header field, and
            // then the image bytes themselves.
            datos.writeInt(image.length);
            datos.write(image);
            datos.flush();
            datos.close();
        } catch (IOException ie) {
            ie.printStackTrace();
        }
        // Runs even after a caught IOException, returning whatever bytes were written so far.
        iir = baos.toByteArray();
        return iir;
    }

    /**
     * Turns each pair of hex characters into one byte, high digit first; e.g. "ffff" gives two
     * bytes of 0xFF. The input must have even length, or charAt(i + 1) throws on the last odd
     * character.
     */
    private static byte[] hexToBytes(String str) {
        byte[] bytes = new byte[str.length() / 2];
        for (int i = 0; i < str.length(); i += 2) {
            bytes[i / 2] = (byte) ((Character.digit(str.charAt(i), 16) << 4) + Character.digit(str.charAt(i + 1), 16));
        }
        return bytes;
    }

    /* ISO specs */
    private static final String sig11 = "020\0";
    private static final int ten = 10;
    private static final int eightbitfmt = 8;
    private static final int warsqth = 205;

    public String getAuthApiVersion() {
        return authApiVersion;
    }

    public void setAuthApiVersion(String authApiVersion) {
        this.authApiVersion = authApiVersion;
    }

    public String getHashAuaCode() {
        return hashAuaCode;
    }

    public void setHashAuaCode(String hashAuaCode) {
        this.hashAuaCode = hashAuaCode;
    }

    public String getHashAsaCode() {
        return hashAsaCode;
    }

    public void setHashAsaCode(String hashAsaCode) {
        this.hashAsaCode = hashAsaCode;
    }

    public String getSubAuaCode() {
        return subAuaCode;
    }

    public void setSubAuaCode(String subAuaCode) {
        this.subAuaCode = subAuaCode;
    }

    public String getLot() {
        return lot;
    }

    public void setLot(String lot) {
        this.lot = lot;
    }

    public String getLov() {
        return lov;
    }

    public void setLov(String lov) {
        this.lov = lov;
    }

    public String getAuthLang() {
        return authLang;
    }

    public void setAuthLang(String authLang) {
        this.authLang = authLang;
    }

    public String getPiMs() {
        return piMs;
    }

    public void setPiMs(String piMs) {
        this.piMs = piMs;
    }

    public String getPiMv() {
        return piMv;
    }

    public void setPiMv(String piMv) {
        this.piMv = piMv;
    }

    public String getPiLmv() {
        return piLmv;
    }

    public void setPiLmv(String piLmv) {
        this.piLmv = piLmv;
    }

    public String getPaMs() {
        return paMs;
    }

    public void setPaMs(String paMs) {
        this.paMs = paMs;
    }

    public String getPaMv() {
        return paMv;
    }

    public void setPaMv(String paMv) {
        this.paMv = paMv;
    }

    public String getPaLmv() {
        return paLmv;
    }

    public void setPaLmv(String paLmv) {
        this.paLmv = paLmv;
    }

    public String getPfaMs() {
        return pfaMs;
    }

    public void setPfaMs(String pfaMs) {
        this.pfaMs = pfaMs;
    }

    public String getPfaMv() {
        return pfaMv;
    }

    public void setPfaMv(String pfaMv) {
        this.pfaMv = pfaMv;
    }

    public String getPfaLmv() {
        return pfaLmv;
    }

    public void setPfaLmv(String pfaLmv) {
        this.pfaLmv = pfaLmv;
    }

    public String getHashTid() {
        return hashTid;
    }

    public void setHashTid(String hashTid) {
        this.hashTid = hashTid;
    }

    public boolean isNameMatched() {
        return nameMatched;
    }

    public void setNameMatched(boolean nameMatched) {
        this.nameMatched = nameMatched;
    }

    public boolean isLocalNameMatched() {
        return localNameMatched;
    }

    public void setLocalNameMatched(boolean localNameMatched) {
        this.localNameMatched = localNameMatched;
    }

    public boolean isGenderMatched() {
        return genderMatched;
    }

    public void setGenderMatched(boolean genderMatched) {
        this.genderMatched = genderMatched;
    }

    public boolean isDOBMatched() {
        return dobMatched;
    }

    public void setDOBMatched(boolean dobMatched) {
        this.dobMatched = dobMatched;
    }

    public boolean isPhoneNumberMatched() {
        return phoneNumberMatched;
    }

    public void setPhoneNumberMatched(boolean phoneNumberMatched) {
        this.phoneNumberMatched = phoneNumberMatched;
    }

    public boolean isEmailMatched() {
        return emailMatched;
    }

    public void setEmailMatched(boolean emailMatched) {
        this.emailMatched = emailMatched;
    }

    public boolean isAgeMatched() {
        return ageMatched;
    }

    public void setAgeMatched(boolean ageMatched) {
        this.ageMatched = ageMatched;
    }

    public boolean isCareOfMatched() {
        return careOfMatched;
    }

    public void setCareOfMatched(boolean careOfMatched) {
        this.careOfMatched = careOfMatched;
    }

    public boolean isHouseMatched() {
        return houseMatched;
    }

    public void setHouseMatched(boolean houseMatched) {
        this.houseMatched = houseMatched;
    }

    public boolean isStreetMatched() {
        return streetMatched;
    }

    public void setStreetMatched(boolean streetMatched) {
        this.streetMatched = streetMatched;
    }

    public boolean isLandmarkMatched() {
        return landmarkMatched;
    }

    public void setLandmarkMatched(boolean landmarkMatched) {
        this.landmarkMatched = landmarkMatched;
    }

    public boolean isLocalityMatched() {
        return localityMatched;
    }

    public void setLocalityMatched(boolean localityMatched) {
        this.localityMatched = localityMatched;
    }

    public boolean isVTCMatched() {
        return vtcMatched;
    }

    public void setVTCMatched(boolean vtcMatched) {
        this.vtcMatched = vtcMatched;
    }

    public boolean isDistrictMatched() {
        return districtMatched;
    }

    public void setDistrictMatched(boolean districtMatched) {
        this.districtMatched = districtMatched;
    }

    public boolean isStateMatched() {
        return stateMatched;
    }

    public void setStateMatched(boolean stateMatched) {
        this.stateMatched = stateMatched;
    }

    public boolean isPinCodeMatched() {
        return pinCodeMatched;
    }

    public void setPinCodeMatched(boolean pinCodeMatched) {
        this.pinCodeMatched = pinCodeMatched;
    }

    public boolean isAvMatched() {
        return avMatched;
    }

    public void setAvMatched(boolean avMatched) {
        this.avMatched = avMatched;
    }

    public boolean isLocalAddressMatched() {
        return localAddressMatched;
    }

    public void setLocalAddressMatched(boolean localAddressMatched) {
        this.localAddressMatched = localAddressMatched;
    }

    public boolean isFMRMatched() {
        return fmrMatched;
    }

    public void setFMRMatched(boolean fmrMatched) {
        this.fmrMatched = fmrMatched;
    }

    public boolean isFIRMatched() {
        return firMatched;
    }

    public void setFIRMatched(boolean firMatched) {
        this.firMatched = firMatched;
    }

    public boolean isIIRMatched() {
        return iirMatched;
    }

    public void setIIRMatched(boolean iirMatched) {
        this.iirMatched = iirMatched;
    }

    public boolean isPONameMatched() {
        return poNameMatched;
    }

    public void setPONameMatched(boolean poNameMatched) {
        this.poNameMatched = poNameMatched;
    }

    public boolean isSubdistrictMatched() {
        return subdistrictMatched;
    }

    public void setSubdistrictMatched(boolean subdistrictMatched) {
        this.subdistrictMatched = subdistrictMatched;
    }

    public boolean isDOBTypeMatched() {
        return dobTypeMatched;
    }

    public void setDOBTypeMatched(boolean dobTypeMatched) {
        this.dobTypeMatched = dobTypeMatched;
    }

    public boolean isRegisteredDeviceUsed() {
        return registeredDeviceUsed;
    }

    public void setRegisteredDeviceUsed(boolean registeredDeviceUsed) {
        this.registeredDeviceUsed = registeredDeviceUsed;
    }

    public boolean isSskUsed() {
        return sskUsed;
    }

    public void setSskUsed(boolean sskUsed) {
        this.sskUsed = sskUsed;
    }

    public String getUid() {
        return uid;
    }

    public boolean isCareOfUsed() {
        return careOfUsed;
    }

    public boolean isHouseUsed() {
        return houseUsed;
    }

    public boolean isStreetUsed() {
        return streetUsed;
    }

    public boolean isLandmarkUsed() {
        return landmarkUsed;
    }

    public boolean isLocalityUsed() {
        return localityUsed;
    }

    public boolean isVTCUsed() {
        return vtcUsed;
    }

    public boolean isPONameUsed() {
        return poNameUsed;
    }

    public boolean isSubdistrictUsed() {
        return subdistrictUsed;
    }

    public boolean isDistrictUsed() {
        return districtUsed;
    }

    public boolean isStateUsed() {
        return stateUsed;
    }

    public boolean isPinCodeUsed() {
        return pinCodeUsed;
    }

    public boolean isAvUsed() {
        return avUsed;
    }

    public boolean isFMRUsed() {
        return fmrUsed;
    }

    public boolean isFIRUsed() {
        return firUsed;
    }

    public boolean isIIRUsed() {
        return iirUsed;
    }

    public boolean isNameUsed() {
        return nameUsed;
    }

    public boolean isGenderUsed() {
        return genderUsed;
    }

    public boolean isDOBUsed() {
        return dobUsed;
    }

    public boolean isPhoneNumberUsed() {
        return phoneNumberUsed;
    }

    public boolean isEmailUsed() {
        return emailUsed;
    }

    public boolean isAgeUsed() {
        return ageUsed;
    }

    public boolean isPinUsed() {
        return pinUsed;
    }

    public boolean isOtpUsed() {
        return otpUsed;
    }

    public boolean isLnameUsed() {
        return lnameUsed;
    }

    public boolean isLavUsed() {
        return lavUsed;
    }

    public boolean isTknUsed() {
        return tknUsed;
    }

    public boolean isDobTypeUsed() {
        return dobTypeUsed;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public void setCareOfUsed(boolean careOfUsed) {
        this.careOfUsed = careOfUsed;
    }

    public void setHouseUsed(boolean houseUsed) {
        this.houseUsed = houseUsed;
    }

    public void setStreetUsed(boolean streetUsed) {
        this.streetUsed = streetUsed;
    }

    public void setLandmarkUsed(boolean landmarkUsed) {
        this.landmarkUsed = landmarkUsed;
    }

    public void setLocalityUsed(boolean localityUsed) {
        this.localityUsed = localityUsed;
    }

    public void setVTCUsed(boolean vtcUsed) {
        this.vtcUsed = vtcUsed;
    }

    public void setPONameUsed(boolean poNameUsed) {
        this.poNameUsed = poNameUsed;
    }

    public void setSubdistrictUsed(boolean subdistrictUsed) {
        this.subdistrictUsed = subdistrictUsed;
    }

    public void setDistrictUsed(boolean districtUsed) {
        this.districtUsed = districtUsed;
    }

    public void setStateUsed(boolean stateUsed) {
        this.stateUsed = stateUsed;
    }

    public void setPinCodeUsed(boolean pinCodeUsed) {
        this.pinCodeUsed = pinCodeUsed;
    }

    public void setAvUsed(boolean avUsed) {
        this.avUsed = avUsed;
    }

    public void setFMRUsed(boolean fmrUsed) {
        this.fmrUsed = fmrUsed;
    }

    public void setFIRUsed(boolean firUsed) {
        this.firUsed = firUsed;
    }

    public void setIIRUsed(boolean iirUsed) {
        this.iirUsed = iirUsed;
    }

    public void setNameUsed(boolean nameUsed) {
        this.nameUsed = nameUsed;
    }

    public void setGenderUsed(boolean genderUsed) {
        this.genderUsed = genderUsed;
    }

    public void setDOBUsed(boolean dobUsed) {
        this.dobUsed = dobUsed;
    }

    public void setPhoneNumberUsed(boolean phoneNumberUsed) {
        this.phoneNumberUsed = phoneNumberUsed;
    }

    public void setEmailUsed(boolean emailUsed) {
        this.emailUsed = emailUsed;
    }

    public void setAgeUsed(boolean ageUsed) {
        this.ageUsed = ageUsed;
    }

    public void setPinUsed(boolean pinUsed) {
        this.pinUsed = pinUsed;
    }

    public void setOtpUsed(boolean otpUsed) {
        this.otpUsed = otpUsed;
    }

    public void setLnameUsed(boolean lnameUsed) {
        this.lnameUsed = lnameUsed;
    }

    public void setLavUsed(boolean lavUsed) {
        this.lavUsed = lavUsed;
    }

    public void setTknUsed(boolean tknUsed) {
        this.tknUsed = tknUsed;
    }

    public void setDobTypeUsed(boolean dobTypeUsed) {
        this.dobTypeUsed = dobTypeUsed;
    }

    /**
     * Same scheme as encode but with only the 4-bit version and the "used" flags, in bits 47 to
     * 17. Bit 44 is always set and 45 to 47 always clear, so the BitSet length is 45, toByteArray
     * yields 45/8+1 = 6 bytes, and the result is always 12 hex characters, starting "10".
     */
    public String encode_old() {
        BitSet b;
        StringBuffer result_s = new StringBuffer();
        b = new BitSet();
        b.set(47, false);
        b.set(46, false);
        b.set(45, false);
        b.set(44, true); /* version */

        // Each flag gets one fixed bit position, so reordering these calls changes nothing, but
        // changing a bit index changes the meaning of the encoded string.
        b.set(43, isNameUsed());/* name */
        b.set(42, isLnameUsed());
        b.set(41, isGenderUsed());/* gender */
        b.set(40, isDOBUsed());/* DOB */
        b.set(39, isPhoneNumberUsed());/* phoneNumber */
        b.set(38, isEmailUsed());/* email */
        b.set(37, isAgeUsed());/* age */
        b.set(36, isCareOfUsed());/* careOf */
        b.set(35, isHouseUsed());/* house */
        b.set(34, isStreetUsed());/* street */
        b.set(33, isLandmarkUsed());/* landmark */
        b.set(32, isLocalityUsed());/* locality */
        b.set(31, isVTCUsed());/* vtc */
        b.set(30, isDistrictUsed());/* district */
        b.set(29, isStateUsed());/* state */
        b.set(28, isPinCodeUsed()); /* pincode */
        b.set(27, isAvUsed()); /* address */
        b.set(26, isLavUsed());
        b.set(25, isFMRUsed());/* fmr */
        b.set(24, isFIRUsed());/* fir */
        b.set(23, isIIRUsed());/* iir */
        b.set(22, isPinUsed());
        b.set(21, isOtpUsed());

        b.set(20, tknUsed);
        b.set(19, poNameUsed);

        b.set(18, subdistrictUsed);
        b.set(17, dobTypeUsed);

        // Each byte becomes two uppercase hex digits; formatByte's shared buffer is copied by
        // append before the next byte overwrites it.
        for (byte by : toByteArray(b))
            result_s.append(formatByte(by));

        return result_s.toString().replace(" ", "");
    }

    /**
     * Encodes the flags as 60 meaningful bits: a 4-bit version in 59..56 with only bit 56 set, the
     * "used" flags in 55..28, and the "matched" flags in 27..5. Bit 56 is always set and 57 to 59
     * always clear, so the BitSet length is 57 and the output is always 8 bytes, i.e. 16 hex
     * characters starting "01".
     */
    public String encode() {

        BitSet b;
        b = new BitSet();
        StringBuffer result_s = new StringBuffer();

        /* version of use */
        b.set(59, false);
        b.set(58, false);
        b.set(57, false);
        b.set(56, true); /* version */
        /* Demographic data */
        b.set(55, isNameUsed());/* name */
        b.set(54, isLnameUsed());
        b.set(53, isGenderUsed());/* gender */
        b.set(52, isDOBUsed());/* DOB */
        b.set(51, isPhoneNumberUsed());/* phoneNumber */
        b.set(50, isEmailUsed());/* email */
        b.set(49, isAgeUsed());/* age */
        b.set(48, isCareOfUsed());/* careOf */
        b.set(47, isHouseUsed());/* house */
        b.set(46, isStreetUsed());/* street */
        b.set(45, isLandmarkUsed());/* landmark */
        b.set(44, isLocalityUsed());/* locality */
        b.set(43, isVTCUsed());/* vtc */
        b.set(42, isDistrictUsed());/* district */
        b.set(41, isStateUsed());/* state */
        b.set(40, isPinCodeUsed()); /* pincode */
        b.set(39, isAvUsed()); /* address */
        b.set(38, isLavUsed());
        b.set(37, isFMRUsed());/* fmr */
        b.set(36, isFIRUsed());/* fir */
        b.set(35, isIIRUsed());/* iir */
        b.set(34, isPinUsed());
        b.set(33, isOtpUsed());

        // These four read the fields directly; the getters return the same fields, so the bits are
        // identical either way.
        b.set(32, tknUsed);
        b.set(31, poNameUsed);

        b.set(30, subdistrictUsed); // subdistrict
        b.set(29, dobTypeUsed); // dob type
        b.set(28, sskUsed); // ssk
        /* matching credentials */
        b.set(27, nameMatched); // name
        b.set(26, localNameMatched); // local name
        b.set(25, genderMatched); // gender
        b.set(24, dobMatched); // dob
        b.set(23, phoneNumberMatched); // phone
        b.set(22, emailMatched); // email
        b.set(21, ageMatched); // age
        b.set(20, careOfMatched); // care of
        b.set(19, houseMatched); // house
        b.set(18, streetMatched); // street
        b.set(17, landmarkMatched); // landmark
        b.set(16, localityMatched); // locality
        b.set(15, vtcMatched); // vtc
        b.set(14, districtMatched); // district
        b.set(13, stateMatched); // state
        b.set(12, pinCodeMatched); // pin code
        b.set(11, avMatched); // address
        b.set(10, localAddressMatched); // local address
        // One bit serves both finger types: the FMR match result when FMR was used, otherwise the
        // FIR match result when FIR was used, otherwise false. With both used, only fmrMatched
        // counts.
        b.set(9, fmrUsed ? fmrMatched : (firUsed ? firMatched : false)); // fmr / fir
        b.set(8, iirMatched); // iir
        b.set(7, poNameMatched); // po name
        b.set(6, subdistrictMatched); // subdistrict
        b.set(5, dobTypeMatched); // dob type
        // Bits 0 to 3 are never set, so the low hex digit of the result is always 0.
        b.set(4, false);

        for (byte by : toByteArray(b))
            result_s.append(formatByte(by));
        return result_s.toString().replace(" ", "");
    }

    /**
     * Inverse of toByteArray: the last byte holds bits 0 to 7, with bit i taken from bit i%8 of
     * byte bytes.length - i/8 - 1.
     */
    public BitSet fromByteArray(byte[] bytes) {
        BitSet bits = new BitSet();
        for (int i = 0; i < bytes.length * 8; i++) {
            // The byte is sign-extended to an int, but the mask keeps only one bit, so 0x80 in a
            // negative byte still tests as 128 > 0 and is set.
            if ((bytes[bytes.length - i / 8 - 1] & (1 << (i % 8))) > 0) {
                bits.set(i);
            }
        }
        return bits;
    }

    /**
     * Packs bits big-endian: bit 0 is the lowest bit of the last byte. An empty BitSet gives one
     * zero byte.
     */
    public byte[] toByteArray(BitSet bits) {
        // length() is the highest set bit plus one, and the +1 adds a leading zero byte whenever
        // that is a multiple of 8; e.g. highest bit 15 gives length 16 and 3 bytes, the first 0. A
        // round trip through fromByteArray can therefore grow the array by one byte.
        byte[] bytes = new byte[bits.length() / 8 + 1];
        for (int i = 0; i < bits.length(); i++) {
            if (bits.get(i)) {
                bytes[bytes.length - i / 8 - 1] |= 1 << (i % 8);
            }
        }
        return bytes;
    }

    // hash demographic data
    public byte[] getDemoHash() {
        return demoHash;
    }

    /**
     * Stores the caller's array itself, so later changes to that array show through getDemoHash.
     */
    public void setDemoHash(byte[] demoXmlHash) {
        this.demoHash = demoXmlHash;
    }

    public String getHashedDemoXml() {
        return hashedDemoXml;
    }

    public void setHashedDemoXml(String hashedDemoXml) {
        this.hashedDemoXml = hashedDemoXml;
    }

    public String getHashedUid() {
        return hashedUid;
    }

    public void setHashedUid(String hashedUid) {
        this.hashedUid = hashedUid;
    }

    /**
     * Writes the content of a byte array to a stream.
     *
     * @param buf the byte array to be written.
     * @param baseAddress the base address of the byte array
     * @param out the stream to write the byte array to.
     * @param offset the offset into <code>buf</code> to start writing from
     * @throws IOException if a problem occurs writing to the stream
     * @throws ArrayIndexOutOfBoundsException if <code>offset</code> exceeds the array bounds.
     **/
    public static void dump(byte[] buf, long baseAddress, OutputStream out, int offset) throws IOException {
        // Also throws for an empty buf, because no offset passes the check when buf.length is 0.
        if ((offset < 0) || (offset >= buf.length)) {
            throw new ArrayIndexOutOfBoundsException("illegal index: " + offset + " into array of length " + buf.length);
        }
        if (out == null) {
            throw new IllegalArgumentException("cannot write to nullstream");
        }
        long address = baseAddress + offset;
        // One line is at most 8 address digits, a space, 16 three-character hex columns and 16
        // ASCII characters, i.e. 73 characters before EOL.
        StringBuffer outBuffer = new StringBuffer(74);
        // Each pass prints one line of up to 16 bytes; e.g. 20 bytes from offset 0 with base 0x100
        // give a line at 00000100 with 16 bytes and one at 00000110 with 4.
        for (int j = offset; j < buf.length; j += 16) {
            int bytesToDump = buf.length - j;
            if (bytesToDump > 16) {
                bytesToDump = 16;
            }
            // formatAddress's shared buffer is copied here by append, before anything else can
            // reuse it.
            outBuffer.append(formatAddress(address)).append(' ');
            for (int i = 0; i < 16; i++) {
                if (i < bytesToDump) {
                    outBuffer.append(formatByte(buf[i + j]));
                } else {
                    // Missing bytes on the last line are padded to the width of a hex column so
                    // the ASCII part stays aligned.
                    outBuffer.append("  ");
                }
                outBuffer.append(' ');
            }
            for (int i = 0; i < bytesToDump; i++) {
                // Only 0x20 to 0x7E print as themselves; bytes 0x80 and above are negative in
                // Java, fail the first test, and show as '.'.
                if ((buf[i + j] >= 0x20) && (buf[i + j] < 0x7f)) {
                    outBuffer.append((char) buf[i + j]);
                } else {
                    outBuffer.append('.');
                }
            }
            outBuffer.append(EOL);
            // getBytes uses the platform default charset; each line is written and flushed on its
            // own, so a failing stream may leave earlier lines already written.
            out.write(outBuffer.toString().getBytes());
            out.flush();
            outBuffer.setLength(0);
            // The printed address moves by the bytes shown, so it tracks the position in buf plus
            // baseAddress.
            address += bytesToDump;
        }
    }

    private static final char[] HEX_DIGITS = new char[]{'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C',
            'D', 'E', 'F'};

    /**
     * Writes the low 32 bits of address as eight uppercase hex digits, top nibble first; e.g.
     * 0x1234 gives "00001234". Higher bits are dropped.
     */
    private static StringBuffer formatAddress(long address) {
        addressBuffer.setLength(0);
        for (int i = 0; i < 8; i++) {
            addressBuffer.append(HEX_DIGITS[(int) (address >> NIBBLE_SHIFTS[i]) & 0xf]);
        }
        return addressBuffer;
    }

    /**
     * Returns a new array holding the four motion values at the time of the call; writing to the
     * array does not change the fields.
     */
    public int[] asArray() {
        int motion[] = {
                motiona,
                motionb,
                motionc,
                motiond
        };
        return (motion);
    }

    /**
     * Gives two uppercase hex digits using shifts 4 and 0. The shift runs before & 0xf, so a
     * negative byte such as 0xA5 (-91) still yields "A5".
     */
    private static StringBuffer formatByte(byte by) {
        byteBuffer.setLength(0);
        for (int i = 0; i < 2; i++) {
            byteBuffer.append(HEX_DIGITS[by >> NIBBLE_SHIFTS[i + 6] & 0xf]);
        }
        return byteBuffer;
    }

    /**
     * Shift amounts that walk a 32-bit value one nibble at a time, highest first; formatByte uses
     * only the last two.
     */
    private static final int[] NIBBLE_SHIFTS = new int[]{28, 24, 20, 16, 12, 8, 4, 0};
    private static final StringBuffer byteBuffer = new StringBuffer(2);

    /**
     * Instance entry point that passes both arguments straight to markParabolas and returns its
     * result, which can be null.
     */
    public byte[] retttkind7(byte[] ImageData, double[] eyelidPoints) {
        return markParabolas(ImageData, eyelidPoints);
    }

    // blanks the area above the first fitted parabola and below the second one in a 640x480 image
    private static byte[] markParabolas(byte[] ImageData, double[] eyelidPoints) {
        // fitparabola's result is used below as three coefficients: row = c[0]*col*col + c[1]*col
        // + c[2].
        Noise_Remove noi = new Noise_Remove();
        try {
            QPoint[] lowerLid = new QPoint[3];
            QPoint[] upperLid = new QPoint[3];
            double[] upperCurve;
            double[] lowerCurve;
            int sty;
            int i;

            lowerLid[0] = new QPoint();
            lowerLid[1] = new QPoint();
            lowerLid[2] = new QPoint();
            upperLid[0] = new QPoint();
            upperLid[1] = new QPoint();
            upperLid[2] = new QPoint();
            // eyelidPoints must hold at least 12 values: three (x, y) pairs for the upper lid,
            // then three for the lower. Values are truncated toward zero by the casts.
            upperLid[0].x = (int) eyelidPoints[0];
            upperLid[0].y = (int) eyelidPoints[1];
            upperLid[1].x = (int) eyelidPoints[2];
            upperLid[1].y = (int) eyelidPoints[3];
            upperLid[2].x = (int) eyelidPoints[4];
            upperLid[2].y = (int) eyelidPoints[5];
            lowerLid[0].x = (int) eyelidPoints[6];
            lowerLid[0].y = (int) eyelidPoints[7];
            lowerLid[1].x = (int) eyelidPoints[8];
            lowerLid[1].y = (int) eyelidPoints[9];
            lowerLid[2].x = (int) eyelidPoints[10];
            lowerLid[2].y = (int) eyelidPoints[11];
            // The upper curve is fitted and applied before the lower one, so both masks land in
            // the same array.
            upperCurve = noi.fitparabola(upperLid);

            // For each of the 640 columns, a curve row in 0..478 sets that row and every row above
            // it to 0x80; e.g. a flat curve at row 100 sets 101 pixels per column. Columns where
            // the curve falls outside that range are left unchanged.
            for (i = 0; i < 640; i++) {
                sty = (int) (upperCurve[0] * i * i + upperCurve[1] * i + upperCurve[2]);
                if ((sty < 479) && (sty >= 0)) {
                    while (sty >= 0) {
                        ImageData[i + sty * 640] = (byte) 0x80;
                        sty = sty - 1;
                    }
                }
            }

            lowerCurve = noi.fitparabola(lowerLid);
            // The lower mask sets rows 479 down to the curve row plus one, leaving the curve row
            // itself; e.g. a flat curve at row 400 sets 79 pixels per column. A curve row of 0 is
            // skipped here, unlike in the upper pass.
            for (i = 0; i < 640; i++) {
                sty = (int) (lowerCurve[0] * i * i + lowerCurve[1] * i + lowerCurve[2]);
                if ((sty < 479) && (sty > 0)) {
                    int row = 479;
                    while (row > sty) {
                        // Indexing assumes rows 640 bytes apart and at least 480 rows; a shorter
                        // array throws and ends in the catch.
                        ImageData[i + row * 640] = (byte) 0x80;
                        row = row - 1;
                    }
                }
            }


            // The same array that was passed in, changed in place.
            return ImageData;

        } catch (Exception e) {

            // Any exception, such as too few eyelid points or a short image, is printed and the
            // method returns null instead of the image; columns masked before the failure stay
            // changed in the caller's array.
            System.out.println("parabola eror:" + e.toString());
            ImageData = null;
        }
        return ImageData;
    }

    /**
     * Copies an h-row by w-column window starting at (x, y) from a source whose rows are 1920
     * bytes apart. Rows in the result are packed w bytes apart into a fixed 640*480 buffer, so w*h
     * must not exceed 307200. The source must reach the end of the last row, or arraycopy throws.
     */
    public static byte[] cropsysp(byte[] ImageData, int x, int y, int w, int h) {
        byte[] crop = new byte[640 * 480];
        int i;

        // source rows are 1920 bytes wide
        for (i = 0; i <= h - 1; i++) {
            // E.g. x=10, y=5, w=100, h=2: row 0 is read from 9610 (10 + 5*1920) and row 1 from
            // 11530, landing in crop[0..99] and crop[100..199]; the rest of the buffer stays 0.
            System.arraycopy(ImageData, x + ((i + y) * 1920), crop, i * w, w);
        }


        return crop;

    }

    /**
     * Copies a w by h window whose rows start xconststride bytes apart in image, giving a w*h
     * array. Any source index at or past 640*480 is skipped and left as 0, even if image is
     * longer.
     */
    public byte[] cropimage(byte[] image, int xconststride, int yconststride, int x, int y, int w, int h) {
        // The upper bound for source indexes is fixed at 640*480 regardless of image.length or the
        // strides.
        final int datlen = 640 * 480;
        byte[] crop = new byte[w * h];
        int xpos = 0;

        for (int v = 0; v < h; v++) {
            // Start of source row v; e.g. xconststride 640, x=10, y=2 puts row 0 at 1290 and row 1
            // at 1930, so w=3 reads 1290..1292 and 1930..1932 into a 6-byte result.
            int ypos = (y + v) * xconststride + x;
            for (int u = 0; u < w; u++) {
                // Only the upper bound is checked. A negative x or y that gives a negative index
                // still throws.
                if (u + ypos < datlen)
                    crop[xpos] = image[u + ypos];
                // Advances even when the source byte is skipped, so every output row stays w bytes
                // long and in place.
                xpos++;
            }
        }
        return crop;
    }

}
