/*
 * A tree node with up to ten child slots, whose int payload packs a prefix in its high 16 bits and
 * a location index in its low 16 bits. Children are placed in edges by slot, then compact()
 * shrinks every child array to its non-null entries and keeps each child's slot number in its
 * prefix. The tree is then written or read depth-first through DataOutputStream and
 * DataInputStream. The static count rises on every construction, including nodes made by read and
 * clone.
 */
package com.syvaria.common.foundation.numinfo.provider;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class Vertex implements ReadableWritable {
	
	public static int count = 0;

	private int payload = 0; // 16|16 = prefix | location index

	protected Vertex[] edges = new Vertex[10];

	Vertex() {
		count++;
	}

	/**
	 * Only the low 8 bits of the stored prefix survive the byte cast, so a prefix of 200 reads
	 * back as -56.
	 */
	public byte getPrefix() {
		return (byte) (payload >>> 16);
	}

	public void setPrefix(int value) {
		payload = (value << 16) | (0x0000FFFF & payload);
	}

	public int getLocationIndex() {
		return 0x0000FFFF & payload;
	}

	public void setLocationIndex(int value) {
		payload = (~0x0000FFFF & payload) | value;
	}

	/**
	 * Dropping nulls shifts positions, so each child's slot is saved in its prefix first: a child
	 * in slot 3 with prefix 0 gets prefix 3. A child in slot 0, or one whose prefix is already
	 * nonzero, keeps its prefix. A node left with no children gets edges set to null, which write
	 * stores as -1.
	 */
	public Vertex compact() {
		if (edges != null) {
			int edgeNum = 0;
			for (int i = 0; i < edges.length; i++) {
				if (edges[i] != null) {
					if (edges[i].getPrefix() == 0) {
						edges[i].setPrefix(i);
					}
					edgeNum++;
				}
			}

			if (edgeNum == 0) {
				edges = null;
			} else {
				Vertex[] tt = new Vertex[edgeNum];
				int t = 0;
				for (int i = 0; i < edges.length; i++) {
					if (edges[i] != null) {
						tt[t++] = edges[i];
					}
				}
				edges = tt;

				for (int i = 0; i < edges.length; i++) {
					edges[i].compact();
				}
			}
		}
		return this;
	}
	
	/**
	 * Mirrors write: the payload, then a signed byte child count where -1 means no array, then
	 * each child in order, each built with a new Vertex.
	 */
	@Override
	public void read(DataInputStream dis) throws IOException {
		this.payload = dis.readInt();
		int ttLength = dis.readByte();
		if (-1 == ttLength) {
			this.edges = null;
		} else {
			this.edges = new Vertex[ttLength];
			for (int i = 0; i < this.edges.length; i++) {
				this.edges[i] = new Vertex();
				this.edges[i].read(dis);
			}
		}
	}

	@Override
	public void write(DataOutputStream dos) throws IOException {
		dos.writeInt(this.payload);
		if (this.edges == null) {
			dos.writeByte(-1);
		} else {
			byte ttLength = (byte) this.edges.length;
			dos.writeByte(ttLength);
			for (int i = 0; i < this.edges.length; i++) {
				this.edges[i].write(dos);
			}
		}
	}

	/**
	 * Overloads rather than overrides Object.equals, so it is chosen only where the argument's
	 * static type is Vertex. Two nodes match when their payloads match and both child arrays are
	 * null, or when both arrays have the same length and pairwise equal children, compared
	 * recursively.
	 */
	public boolean equals(Vertex other) {
		boolean result = false;
		if (this.payload == other.payload) {
			if (this.edges == null && other.edges == null) {
				result = true;
			} else if (this.edges == null || other.edges != null) {
				if (this.edges != null || other.edges == null) {
					if (this.edges.length == other.edges.length) {
						for (int i = 0; i < this.edges.length; i++) {
							if (this.edges[i] == null ? other.edges[i] != null
									: (other.edges[i] == null || !this.edges[i].equals(other.edges[i]))) {
								return result;
							}
						}
						result = true;
					}
				}
			}
		}
		return result;
	}

	@Override
	public Vertex clone() {
		Vertex c = new Vertex();
		c.payload = this.payload;
		if (this.edges == null) {
			c.edges = null;
		} else {
			c.edges = new Vertex[this.edges.length];
			for (int i = 0; i < this.edges.length; i++) {
				if (this.edges[i] != null) {
					c.edges[i] = this.edges[i].clone();
				}
			}
		}
		return c;
	}

	public static void main(String args[]) {
		System.out.println(Integer.MIN_VALUE);
		System.out.println(0xFF800000);
		Vertex vertex = new Vertex();

		vertex.setPrefix(123);
		vertex.setLocationIndex(334);
		System.out.println(vertex.getLocationIndex());
		System.out.println(vertex.getPrefix());
		vertex.setLocationIndex(3468);
		vertex.setPrefix(124);
		System.out.println(vertex.getLocationIndex());
		System.out.println(vertex.getPrefix());
	}
}
