package com.jalmezo.navigation.age;

//函数编号枚举类（里面都是常量，接口里面的成员默认都是常量）
public interface IRCActionEnum {
    //初始化成功
    int ACTION_INIT_SUCCESS = 1;
    //初始化失败
    int ACTION_INIT_FAIL = 2;
    //登录成功
    int ACTION_LOGIN_SUCCESS = 3;
    //登录失败
    int ACTION_LOGIN_FAIL = 4;
    //账号切换
    int ACTION_ACCOUNT_SWITCH = 5;
    //游戏重新加载
    int ACTION_GAME_RELOAD = 6;
    //支付成功
    int ACTION_PAY_SUCCESS = 7;
    //支付失败
    int ACTION_PAY_FAIL = 8;
    //游戏界面开启
    int ACTION_SCREEN_ON = 9;
    //游戏界面关闭
    int ACTION_SCREEN_OFF = 10;
    //游戏开场动画播放完毕
    int ACTION_SCREEN_PRESENT = 11;
    //分享给好友
    int ACTION_SHARE = 12;
    //邀请好友
    int ACTION_INVITE = 13;
    //绑定账号
    int ACTION_BIND_ACCOUNT = 14;

}
