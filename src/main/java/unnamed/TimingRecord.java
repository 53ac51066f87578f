/*
 * Holds one timing entry and serializes it as a fixed 24-byte record: int index, long time, then
 * int lap, sector and stint, read back in the same order. write and read report any exception as
 * false instead of throwing. A failed read can leave earlier fields updated, and the stream
 * constructor ignores the result.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;

public final class TimingRecord
{
	public int index;
	public long time;
	public int lap;
	public int sector;
	public int stint;
	public TimingRecord(int index, long time, int lap, int sector, int stint)
	{
		this.index = index;
		this.time = time;
		this.lap = lap;
		this.sector = sector;
		this.stint = stint;
	}
	public TimingRecord(DataInputStream dis)
	{
		read(dis);
	}
	public final void set(int index, long time, int lap, int sector, int stint)
	{
		this.index = index;
		this.time = time;
		this.lap = lap;
		this.sector = sector;
		this.stint = stint;
	}
	public final boolean write(DataOutputStream dos)
	{
		try
		{
			dos.writeInt(index);
			dos.writeLong(time);
			dos.writeInt(lap);
			dos.writeInt(sector);
			dos.writeInt(stint);
		}
		catch(Exception e)
		{
			return false;
		}
		return true;
	}
	public final boolean read(DataInputStream dis)
	{
		try
		{
			index = dis.readInt();
			time = dis.readLong();
			lap = dis.readInt();
			sector = dis.readInt();
			stint = dis.readInt();
		}
		catch(Exception e)
		{
			return false;
		}
		return true;
	}
}
