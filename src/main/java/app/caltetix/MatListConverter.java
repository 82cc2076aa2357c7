/*
 * Packs a list of OpenCV matrices into one single-column matrix of native addresses, and unpacks
 * such a matrix back into Mat wrappers. Each row stores one 64-bit address as two 32-bit ints,
 * high half first.
 */
package app.caltetix;

import java.util.List;

import org.opencv.core.CvType;
import org.opencv.core.Mat;

public class MatListConverter
{
    public static void toMatList(Mat m, List<Mat> mats)
    {
        if (mats==null)
        {
            throw new IllegalArgumentException("mats == null");
        }
        int count = m.rows();
        // Only the N-by-1, two-channel 32-bit int layout that fromMatList writes is accepted, and
        // the list is cleared only after this check passes.
        if (CvType.CV_32SC2 != m.type() ||  m.cols() != 1)
        {
            throw new IllegalArgumentException("CvType.CV_32SC2 != m.type() ||  m.cols()!=1\n" + m);
        }
        mats.clear();
        // Each native Mat address is stored as two ints: high half, then low half
        int[] addrs = new int[count * 2  ];
        m.get(0,0,addrs);
        int i,j;
        for(i=0; i<count ; i++)
        {
            j= i*2;
            // The low half is masked to stop sign extension: a low int of -1 must add 0xFFFFFFFF,
            // not set all 64 bits.
            long addr = ((long) addrs[j] << 32) |  (addrs[j + 1] & 0xFFFFFFFFL);
            mats.add(new Mat(addr));
        }

    }
    public static Mat fromMatList(List<Mat> mats)
    {
        // A null list and an empty list both give an empty Mat.
        int count = (mats != null) ? mats.size() : 0;
        Mat res;
        if (count > 0)
        {
            res = new Mat(count, 1, CvType.CV_32SC2);
            int[] buff = new int[count * 2];
            for(int i=0 ; i<count; i++)
            {
                Mat m = mats.get(i);
                long addr = m.nativeObj;
                buff[i *2] = (int) (addr>>32);
                buff[i *2+1] = (int) (addr & 0xFFFFFFFFL);
            }
            res.put(0,0,buff);
        }
        else
        {
            res = new Mat();
        }
        return res;
    }
}
