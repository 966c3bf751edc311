package com.brarelix.MobileAcceleration.data;

/**
 * 加速历史记录
 * 
 * @category data
 */
public class AccelerationHistory {
	/** 加速时间 */
	public String time;
	/** 内存用量 */
	public int memory;
	/** 缓存用量 */
	public int cache;
	/** 加速进程 */
	public int proCount;
	/** 加速百分比 */
	public int acceleration;
	/** 加速次数 */
	public int count;
}
