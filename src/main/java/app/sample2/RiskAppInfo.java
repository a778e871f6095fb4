package app.sample2;

import androidx.room.Entity;

/**
 * 风险应用信息表
 */
@Entity(tableName = "riskAppInfo")
public class RiskAppInfo {
}
