/*
 * Holds a name, type and value, starting as empty strings and type 0.
 */
package unnamed;

final class Setting
{
	public String name;
	public byte type;
	public String value;

	Setting(ConfigSyncer syncer)
	{
		this.name = "";
		this.type = 0;
		this.value = "";
	}
}
