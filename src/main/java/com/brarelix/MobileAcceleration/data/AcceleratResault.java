/*
 * Serializable holder for one acceleration's results, each field kept as formatted text filled by
 * CleanMethods.
 */
package com.brarelix.MobileAcceleration.data;

import java.io.Serializable;

public class AcceleratResault implements Serializable{
	public String	acctime;		// 上次加速时间
	public String	cleanMemory;	// 加速时候清理内存
	public String	availMemory;	// 加速时候可用内存
	public String	proCount;		// 加速的进程数
	public String	percent;		// 加速百分比
}
