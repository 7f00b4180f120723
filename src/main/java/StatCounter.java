/**
 * A named statistic and its value.
 */
public final class StatCounter
{
	public String name;
	public int value;

	public StatCounter(String name, int value)
	{
		this.name = name;
		this.value = value;
	}
}
