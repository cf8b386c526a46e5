/*
 * Packet holding a user's profile fields; toString writes each string field as "=length=value" and
 * the age as "=age=", concatenated in a fixed order.
 */
package unnamed;

public final class UserProfile extends Packet {

	public byte		kind;
	public long		serial;
	public String	nickname;
	public short	age;
	public String	city;
	public String	province;
	public String	country;
	public String	school;

	public final String toString() {
		StringBuffer strBuff = new StringBuffer();
		// For a nickname of "Ann" and an age of 30, the output begins "=3=Ann==30=". A null string
		// field throws when its length is read.
		strBuff.append( new StringBuffer( "=" ).append( nickname.length()
				).append( "=" ).append( nickname ).toString() ).append( new StringBuffer(
				"=" ).append( age ).append( "=" ).toString() ).append( new StringBuffer(
				"=" ).append( city.length() ).append( "=" ).append( city ).toString() ).append( new StringBuffer(
				"=" ).append( province.length() ).append( "=" ).append( province
				).toString() ).append( new StringBuffer( "=" ).append( country
				.length()
				).append( "=" ).append( country ).toString() ).append( new StringBuffer(
				"=" ).append( school.length() ).append( "=" ).append( school
				).toString() );
		return strBuff.toString();
	}
}
