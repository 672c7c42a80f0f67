package com.wx.utils.bluetooth

/**
 * Each constant is a key into BTParse. Every value stored under it is an Int, so switches, modes
 * and readings are all encoded as numbers. Renaming a constant renames that key for every put and
 * getValue call.
 */
enum class BTType {
     Speed,//速度
     WhellSize,//轮径
     WorkingCurrent,//工作电流
     NoTime,//未开机时间
     RemainingPercent,//剩余电量百分比
     MileageTotal,//总里程
     Mode,//模式
     Vlt,//电池电压
     Current,//电机瞬时电流
     SysTemp,//电机温度
     IsHasLamp,//车灯开关
     MileageCurrent,//当前里程
     OpenTime,//开机时间
     GearSpeed,//档位速度
     Gear,//档位
     Malfunction,//故障码
     CellPer,//电池寿命
     CloseTime,//未开机时间
     MaxGears,//最大档位
     MaxSpeed,//最大车速
     Strength,//助力功率
     PowerPer,//功率百分比
     Cruise,//巡航模式是否开启
     CruiseMode,//巡航模式
     Sensitivity,//灵敏度
     RunningSwitch,//正常启动开关
     RunningHeartbeat,//行进心跳包开关
     CorneringSwitch,//转弯启动开关
     CorneringHeartbeat,//转弯心跳包开关
     Lock,//车锁
     BreathState,//呼吸灯
     Headlight,//车前灯
     CyclingState,//骑行状态
     NonZeroActivate,//零位激活
     Unit,//单位
     Turn,//转向灯
     Cycling,//骑行时长
     Day,//距离上次开机时间（天）
     Brake,//刹车
     IsOpenCruise,//是否巡航中
     Year,//车辆年号
     Shutdown,//关机
     Gyro,//陀螺仪
     SpeedLimit,//限速
     LockScreen,//锁屏
     TurnLightState,//转向灯
     ColorLightR,
     ColorLightG,
     ColorLightB,
     CruiseState,//巡航状态
     LightState,//车灯状态
     LightLumince,//车灯辉度
     LightModel,//车灯模式
}
