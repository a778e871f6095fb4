/*
 * Room entity for the sampleInfo table, holding one sample row: a linked data id, a name, a
 * numeric category, a result string, a timestamp and an extension string. Room reads and writes
 * the private fields through the getters and setters, so each column needs a matching pair.
 */
package app.sample2;

import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

/**
 * 采样数据实例
 */

@Entity(tableName = "sampleInfo")
public class SampleInfo {

    /**
     * With autoGenerate, inserting a row whose id is 0 lets Room assign the next id.
     */
    @PrimaryKey(autoGenerate = true)
    @ColumnInfo(name ="id")
    private int sampleId;

    /**
     * Stored independently of the generated id; nothing here links the two.
     */
    @ColumnInfo(name = "dataId")
    private int dataId;

    /**
     * 采样名称
     */
    @ColumnInfo(name = "name")
    private String name;

    /**
     * 采样分类
     */
    @ColumnInfo(name = "dataType")
    private int dataType;

    /**
     * 采样结果
     */
    @ColumnInfo(name = "result")
    private String result;

    /**
     * 采样时间
     */
    @ColumnInfo(name = "timeStamp")
    private long timeStamp;

    /**
     * 采样扩展字段
     */
    @ColumnInfo(name = "extend")
    private String extend;

    public int getDataId() {
        return dataId;
    }

    public String getExtend() { return extend; }

    public int getSampleId() { return sampleId; }

    public String getName() {
        return name;
    }

    public String getResult() {
        return result;
    }

    public long getTimeStamp() {
        return timeStamp;
    }

    public int getDataType() {
        return dataType;
    }

    public void setDataId(int dataId) {
        this.dataId = dataId;
    }

    public void setExtend(String extend) {
        this.extend = extend;
    }

    public void setSampleId(int sampleId) {
        this.sampleId = sampleId;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setResult(String result) {
        this.result = result;
    }

    public void setTimeStamp(long timeStamp) {
        this.timeStamp = timeStamp;
    }

    public void setDataType(int dataType) {
        this.dataType = dataType;
    }

    /**
     * Leaves out the generated sampleId, so two rows with the same data print identically.
     */
    @Override
    public String toString() {
        return "sampleInfo{" +
                "dataId=" + dataId +
                ", type=" + dataType +
                ", name='" + name + '\'' +
                ", result='" + result + '\'' +
                ", extend ='" + extend + '\'' +
                ", timeStamp=" + timeStamp +
                '}';
    }
}
