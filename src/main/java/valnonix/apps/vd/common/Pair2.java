/*
 * Holds two values of one type, set by the constructor and only read afterwards.
 */
package valnonix.apps.vd.common;

public class Pair2<Type>
{
	private Type first;
	private Type second;

	public Pair2(Type first, Type second)
	{
		this.first = first;
		this.second = second;
	}

	public Type getFirst()
	{
		return first;
	}

	public Type getSecond()
	{
		return second;
	}
}
